package com.belbeno.nexpose.alert;

/**
 * The settings of one site alert: its name, ID, whether it is enabled, its filter and the kind of
 * alerter that sends it.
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
     * @return the name of the alerter: "SMTP", "SNMP" or "Syslog".
     */
    String getAlerterType();
}
