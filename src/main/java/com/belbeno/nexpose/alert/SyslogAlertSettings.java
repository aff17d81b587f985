package com.belbeno.nexpose.alert;

import com.belbeno.net.ISessionEndpoint;

/**
 * An alert sent as a message to a syslog server.
 */
public class SyslogAlertSettings extends StandardAlertSettings
{
    public SyslogAlertSettings(String name, ISessionEndpoint server, IAlertFilter filter)
    {
        super(name, server, filter);
    }

    @Override
    public String getAlerterType()
    {
        return "Syslog";
    }
}
