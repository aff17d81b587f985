// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

/**
 * Stand-in for the virtualization server API's options of a property retrieval: the page size.
 */
public class RetrieveOptions
{
    private Integer m_maxObjects;

    public void setMaxObjects(Integer maxObjects)
    {
        m_maxObjects = maxObjects;
    }

    public Integer getMaxObjects()
    {
        return m_maxObjects;
    }
}
