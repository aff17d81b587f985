// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.servlet;

/**
 * Stand-in for the host program's forward to a page of an extension's context.
 */
public class Forward extends ActionResponse
{
    public Forward(String context, String path)
    {
        super("forward", context + path);
    }
}
