// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.core;

/**
 * Stand-in for the host program's refusal of an argument that does not validate.
 */
public class EpoValidateException extends Exception
{
    public EpoValidateException(String message)
    {
        super(message);
    }
}
