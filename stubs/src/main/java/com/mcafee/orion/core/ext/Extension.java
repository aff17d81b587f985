// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.ext;

/**
 * Stand-in for the host program's record of an installed extension: its name and version.
 */
public class Extension
{
    private final String m_name;
    private final String m_version;

    public Extension(String name, String version)
    {
        m_name = name;
        m_version = version;
    }

    public String getName()
    {
        return m_name;
    }

    public String getVersion()
    {
        return m_version;
    }
}
