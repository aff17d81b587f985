package com.belbeno.nexpose.alert;

import com.belbeno.updater.UpdateEvent;

/**
 * An alert filter that selects console events.
 */
public interface IAdminAlertFilter extends IAlertFilter
{
    boolean acceptUpdate(UpdateEvent event);

    boolean acceptStartup();

    boolean acceptShutdown();

    boolean acceptRequiresRestart();
}
