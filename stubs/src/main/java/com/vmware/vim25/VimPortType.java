// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

import java.rmi.RemoteException;

/**
 * Stand-in for the virtualization server API's web-service port: the server calls that the
 * discovery code makes.
 */
public interface VimPortType
{
    ServiceContent retrieveServiceContent(ManagedObjectReference serviceInstance) throws RemoteException;

    void login(ManagedObjectReference sessionManager, String userName, String password, String locale) throws RemoteException;

    void logout(ManagedObjectReference sessionManager) throws RemoteException;

    void waitForUpdatesEx(ManagedObjectReference propertyCollector, String version, WaitOptions options) throws RemoteException;

    ManagedObjectReference createFilter(ManagedObjectReference propertyCollector, PropertyFilterSpec spec, boolean partialUpdates)
            throws RemoteException;

    void destroyPropertyFilter(ManagedObjectReference filter) throws RemoteException;

    RetrieveResult retrievePropertiesEx(ManagedObjectReference propertyCollector, PropertyFilterSpec[] specs, RetrieveOptions options)
            throws RemoteException;

    RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference propertyCollector, String token) throws RemoteException;
}
