// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

/**
 * Stand-in for the virtualization server API's property filter: the starting objects and the
 * properties collected.
 */
public class PropertyFilterSpec
{
    private ObjectSpec[] m_objectSet;
    private PropertySpec[] m_propSet;

    public void setObjectSet(ObjectSpec[] objectSet)
    {
        m_objectSet = objectSet;
    }

    public ObjectSpec[] getObjectSet()
    {
        return m_objectSet;
    }

    public void setPropSet(PropertySpec[] propSet)
    {
        m_propSet = propSet;
    }

    public PropertySpec[] getPropSet()
    {
        return m_propSet;
    }
}
