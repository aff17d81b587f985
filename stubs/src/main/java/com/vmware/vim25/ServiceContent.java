// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

/**
 * Stand-in for the virtualization server API's service content: the references of the server's
 * session manager, property collector and inventory root folder.
 */
public class ServiceContent
{
    private final ManagedObjectReference m_sessionManager;
    private final ManagedObjectReference m_propertyCollector;
    private final ManagedObjectReference m_rootFolder;

    public ServiceContent(ManagedObjectReference sessionManager, ManagedObjectReference propertyCollector, ManagedObjectReference rootFolder)
    {
        m_sessionManager = sessionManager;
        m_propertyCollector = propertyCollector;
        m_rootFolder = rootFolder;
    }

    public ManagedObjectReference getSessionManager()
    {
        return m_sessionManager;
    }

    public ManagedObjectReference getPropertyCollector()
    {
        return m_propertyCollector;
    }

    public ManagedObjectReference getRootFolder()
    {
        return m_rootFolder;
    }
}
