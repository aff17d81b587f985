package com.belbeno.nexpose.alert;

/**
 * Sends alerts of one kind (mail, SNMP trap, syslog message) to one destination.
 */
public interface IAlerter
{
    /**
     * @return the filter that selects the events this alerter sends alerts for, or null.
     */
    IAlertFilter getFilter();

    /**
     * Sends the alert.
     *
     * @throws Exception if the alert cannot be sent.
     */
    void issueAlert(AdminAlert alert) throws Exception;
}
