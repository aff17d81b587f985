// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.cmd;

/**
 * Stand-in for the host program's base of the commands that users see and run; it adds nothing
 * to the command base here.
 */
public abstract class VisibleCommandBase extends EnhancedCommandBase
{
}
