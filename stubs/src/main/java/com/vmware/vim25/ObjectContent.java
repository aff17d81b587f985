// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

/**
 * Stand-in for the virtualization server API's collected object: its reference, its collected
 * properties and those that could not be collected.
 */
public class ObjectContent
{
    private final ManagedObjectReference m_obj;
    private final DynamicProperty[] m_propSet;
    private final MissingProperty[] m_missingSet;

    public ObjectContent(ManagedObjectReference obj, DynamicProperty[] propSet, MissingProperty[] missingSet)
    {
        m_obj = obj;
        m_propSet = propSet;
        m_missingSet = missingSet;
    }

    public ManagedObjectReference getObj()
    {
        return m_obj;
    }

    public DynamicProperty[] getPropSet()
    {
        return m_propSet;
    }

    public MissingProperty[] getMissingSet()
    {
        return m_missingSet;
    }
}
