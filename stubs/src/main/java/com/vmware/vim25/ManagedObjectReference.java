// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

/**
 * Stand-in for the virtualization server API's reference to a managed object (the server and its
 * web-service client are not to be had here): the object's type and its key.
 */
public class ManagedObjectReference
{
    private String m_type;
    private String m_value;

    public String getType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        m_type = type;
    }

    public String get_value()
    {
        return m_value;
    }

    public void set_value(String value)
    {
        m_value = value;
    }
}
