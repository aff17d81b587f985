// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

/**
 * Stand-in for the virtualization server API's fault: the server's API version lacks the method called.
 */
public class MethodNotFound extends RuntimeFault
{
    public MethodNotFound(String message)
    {
        super(message);
    }
}
