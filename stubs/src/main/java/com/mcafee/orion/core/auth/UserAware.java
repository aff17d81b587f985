// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.auth;

/**
 * Stand-in for the host program's callback: the host hands the acting user to the bean before it runs.
 */
public interface UserAware
{
    void setUser(OrionUser user);
}
