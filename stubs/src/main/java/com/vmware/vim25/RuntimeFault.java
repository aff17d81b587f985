// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

import java.rmi.RemoteException;

/**
 * Stand-in for the virtualization server API's fault: a call to the server failed.
 */
public class RuntimeFault extends RemoteException
{
    public RuntimeFault(String message)
    {
        super(message);
    }
}
