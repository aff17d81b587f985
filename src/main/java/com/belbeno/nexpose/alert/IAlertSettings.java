package com.belbeno.nexpose.alert;

import com.belbeno.net.ISessionEndpoint;

/**
 * The settings of one site alert: its name, ID, whether it is enabled, its filter, its server and
 * the kind of alerter that sends it.
 */
public interface IAlertSettings
{
    String getName();

    int getAlertID();

    void setAlertID(int alertID);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    IAlertFilter getFilter();

    /**
     * @return the server that the alert is sent to.
     */
    ISessionEndpoint getServer();

    /**
     * @return the name of the alerter: "SMTP", "SNMP" or "Syslog".
     */
    String getAlerterType();
}
