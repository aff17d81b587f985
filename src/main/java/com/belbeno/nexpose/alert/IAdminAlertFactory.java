package com.belbeno.nexpose.alert;

import com.belbeno.updater.UpdateEvent;

/**
 * Issues the alerts of console events to the alerters whose filters accept them.
 */
public interface IAdminAlertFactory
{
    void processUpdate(UpdateEvent event);

    void processStartup();

    void processShutdown(String source, String reason);

    void processRequiresRestart(String source, String reason);
}
