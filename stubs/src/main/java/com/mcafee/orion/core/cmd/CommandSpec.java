// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.cmd;

/**
 * Stand-in for the host program's command description: the name under which the command invoker
 * finds the command.
 */
public class CommandSpec
{
    private final String m_name;

    public CommandSpec(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }
}
