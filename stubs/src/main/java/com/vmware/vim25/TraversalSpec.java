// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

/**
 * Stand-in for the virtualization server API's traversal step: from objects of a type, follow a
 * property path, then the named steps of the select set.
 */
public class TraversalSpec extends SelectionSpec
{
    private final String m_type;
    private final String m_path;
    private final Boolean m_skip;
    private final SelectionSpec[] m_selectSet;

    public TraversalSpec(String dynamicType, DynamicProperty[] dynamicProperty, String name, String type, String path, Boolean skip,
            SelectionSpec[] selectSet)
    {
        super(dynamicType, dynamicProperty, name);
        m_type = type;
        m_path = path;
        m_skip = skip;
        m_selectSet = selectSet;
    }

    public String getType()
    {
        return m_type;
    }

    public String getPath()
    {
        return m_path;
    }

    public Boolean getSkip()
    {
        return m_skip;
    }

    public SelectionSpec[] getSelectSet()
    {
        return m_selectSet;
    }
}
