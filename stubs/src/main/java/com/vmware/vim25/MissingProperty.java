// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

/**
 * Stand-in for the virtualization server API's property that could not be collected: its path.
 */
public class MissingProperty
{
    private final String m_path;

    public MissingProperty(String path)
    {
        m_path = path;
    }

    public String getPath()
    {
        return m_path;
    }
}
