// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.cmd;

/**
 * Stand-in for the host program's mark of a command whose runs go to the audit log: the command
 * invoker writes the status message, at the command's priority, after each run.
 */
public interface Auditable
{
    String getStatusMessage();

    int getPriority();
}
