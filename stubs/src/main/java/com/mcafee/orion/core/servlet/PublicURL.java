// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.servlet;

/**
 * Stand-in for the host program's public page addresses.
 */
public final class PublicURL
{
    /** The host's server settings page. */
    public static final String SERVER_SETTING_HOME = "/core/serverSettings.do";

    private PublicURL()
    {
    }
}
