// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

/**
 * Stand-in for the virtualization server API's page of a property retrieval: its objects, and
 * the token of the next page (null on the last).
 */
public class RetrieveResult
{
    private final ObjectContent[] m_objects;
    private final String m_token;

    public RetrieveResult(ObjectContent[] objects, String token)
    {
        m_objects = objects;
        m_token = token;
    }

    public ObjectContent[] getObjects()
    {
        return m_objects;
    }

    public ObjectContent getObjects(int index)
    {
        return m_objects[index];
    }

    public String getToken()
    {
        return m_token;
    }
}
