package com.belbeno.nexpose.alert;

/**
 * Selects the events that an alert is sent for.
 */
public interface IAlertFilter
{
    /**
     * @return the bit mask of the event types that are accepted.
     */
    int getTypeMask();

    /**
     * @return the greatest number of alerts sent for one scan.
     */
    int getMaxAlerts();
}
