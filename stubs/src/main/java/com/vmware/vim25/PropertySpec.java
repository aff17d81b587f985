// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

/**
 * Stand-in for the virtualization server API's choice of the properties collected from objects
 * of one type.
 */
public class PropertySpec
{
    private String m_type;
    private String[] m_pathSet;

    public void setType(String type)
    {
        m_type = type;
    }

    public String getType()
    {
        return m_type;
    }

    public void setPathSet(String[] pathSet)
    {
        m_pathSet = pathSet;
    }

    public String[] getPathSet()
    {
        return m_pathSet;
    }
}
