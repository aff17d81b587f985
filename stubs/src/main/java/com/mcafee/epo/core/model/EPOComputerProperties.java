// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.core.model;

/**
 * Stand-in for the host program's properties of a managed computer: a row of the
 * epo_computer_properties table; a property the agent did not report is null.
 */
public class EPOComputerProperties
{
    private final String m_computerName;
    private final String m_ipHostName;
    private final String m_ipAddress;
    private final String m_netAddress;
    private final int m_tenantId;

    public EPOComputerProperties(String computerName, String ipHostName, String ipAddress, String netAddress, int tenantId)
    {
        m_computerName = computerName;
        m_ipHostName = ipHostName;
        m_ipAddress = ipAddress;
        m_netAddress = netAddress;
        m_tenantId = tenantId;
    }

    public String getComputerName()
    {
        return m_computerName;
    }

    public String getIPHostName()
    {
        return m_ipHostName;
    }

    public String getIPAddress()
    {
        return m_ipAddress;
    }

    /**
     * @return the MAC address of the computer's network card
     */
    public String getNetAddress()
    {
        return m_netAddress;
    }

    public int getTenantId()
    {
        return m_tenantId;
    }
}
