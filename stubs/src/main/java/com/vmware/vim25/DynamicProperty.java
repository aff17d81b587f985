// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

/**
 * Stand-in for the virtualization server API's collected property: its path and value.
 */
public class DynamicProperty
{
    private final String m_name;
    private final Object m_val;

    public DynamicProperty(String name, Object val)
    {
        m_name = name;
        m_val = val;
    }

    public String getName()
    {
        return m_name;
    }

    public Object getVal()
    {
        return m_val;
    }
}
