// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.cmd.remote;

/**
 * Stand-in for the host program's mark of a command that says whether it may be run remotely.
 */
public interface RemoteInvocationSensitive
{
    boolean isRemoteInvocationAllowed();
}
