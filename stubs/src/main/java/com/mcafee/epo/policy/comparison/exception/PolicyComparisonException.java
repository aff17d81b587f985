// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.policy.comparison.exception;

/**
 * Stand-in for the host program's refusal to compare two policies.
 */
public class PolicyComparisonException extends Exception
{
    public PolicyComparisonException(String message)
    {
        super(message);
    }
}
