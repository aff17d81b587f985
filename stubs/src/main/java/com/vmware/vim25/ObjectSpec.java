// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

/**
 * Stand-in for the virtualization server API's starting object of a property filter, with the
 * traversal steps taken from it.
 */
public class ObjectSpec
{
    private ManagedObjectReference m_obj;
    private Boolean m_skip;
    private SelectionSpec[] m_selectSet;

    public void setObj(ManagedObjectReference obj)
    {
        m_obj = obj;
    }

    public ManagedObjectReference getObj()
    {
        return m_obj;
    }

    public void setSkip(Boolean skip)
    {
        m_skip = skip;
    }

    public Boolean getSkip()
    {
        return m_skip;
    }

    public void setSelectSet(SelectionSpec[] selectSet)
    {
        m_selectSet = selectSet;
    }

    public SelectionSpec[] getSelectSet()
    {
        return m_selectSet;
    }
}
