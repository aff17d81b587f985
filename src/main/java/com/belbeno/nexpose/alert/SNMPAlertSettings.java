package com.belbeno.nexpose.alert;

import com.belbeno.net.ISessionEndpoint;

/**
 * An alert sent as an SNMP trap to a server, with the community string it is sent under.
 */
public class SNMPAlertSettings extends StandardAlertSettings
{
    private final String m_community;

    public SNMPAlertSettings(String name, ISessionEndpoint server, String community, IAlertFilter filter)
    {
        super(name, server, filter);
        m_community = community;
    }

    @Override
    public String getAlerterType()
    {
        return "SNMP";
    }

    public String getCommunity()
    {
        return m_community;
    }
}
