// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.servlet;

/**
 * Stand-in for the host program's redirect of the browser to another address.
 */
public class Redirect extends ActionResponse
{
    public Redirect(String url)
    {
        super("redirect", url);
    }
}
