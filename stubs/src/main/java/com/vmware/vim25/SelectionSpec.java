// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

/**
 * Stand-in for the virtualization server API's named step of an inventory traversal, which other
 * steps refer to by its name.
 */
public class SelectionSpec
{
    private String m_name;

    public SelectionSpec(String dynamicType, DynamicProperty[] dynamicProperty, String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }
}
