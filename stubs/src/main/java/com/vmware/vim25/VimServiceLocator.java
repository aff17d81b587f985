// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.rmi.RemoteException;

/**
 * Stand-in for the virtualization server API's service locator. The server (which commands other
 * machines) and its web-service client are not to be had here, so the port it gives answers every
 * call as a server that cannot be reached at that address does: with a RemoteException.
 */
public class VimServiceLocator
{
    private boolean m_maintainSession;

    public void setMaintainSession(boolean maintainSession)
    {
        m_maintainSession = maintainSession;
    }

    public boolean getMaintainSession()
    {
        return m_maintainSession;
    }

    public VimPortType getVimPort(URL url)
    {
        return (VimPortType) Proxy.newProxyInstance(VimPortType.class.getClassLoader(), new Class<?>[] { VimPortType.class },
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class)
                    return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "port " + url;
                throw new RemoteException("No virtualization server web-service client in this build: " + method.getName() + " at " + url);
            });
    }
}
