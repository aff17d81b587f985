/*
 * Drains a shared queue of pause payloads, sending one pause request per payload until the queue
 * is empty. Each request runs synchronously as an admin task in the payload's silo. It pauses the
 * scan, keeping a manual-resume reason if the scan already has one and otherwise using the
 * payload's reason. When no blackout is active for the silo and site, the scan is then resumed
 * right away by its scan type. A failure on one payload is logged and the loop moves on, except
 * that an interrupt stops the run. Each request that completes without throwing is counted.
 */
package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.scan.ScanServiceException;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scheduler.PauseScanPayload;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.scheduler.SchedulerServiceConstants;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

public class PauseJobDispatchable implements Runnable
{
    /**
     * Shared with the producer; this class only removes entries, using poll.
     */
    private BlockingQueue<PauseScanPayload> m_pauseQueue;

    private ScanService m_scanService;
    private SchedulerService m_schedulerService;

    /**
     * Counts only requests whose task returned normally; failed payloads are not counted.
     */
    private int m_requestCount = 0;

    public PauseJobDispatchable(ScanService scanService, BlockingQueue<PauseScanPayload> pauseScanQueue, SchedulerService schedulerService)
    {
        m_scanService = scanService;
        m_pauseQueue = pauseScanQueue;
        m_schedulerService = schedulerService;
    }

    @Override
    public void run()
    {
        // poll does not block, so the loop ends as soon as the queue is empty. Payloads added
        // after that wait for a later run.
        for (PauseScanPayload pausePayload = m_pauseQueue.poll(); pausePayload != null; pausePayload = m_pauseQueue.poll())
        {
            try
            {
                sendPauseRequest(pausePayload);
            }
            catch (Throwable e)
            {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to pause scan {} on silo {}.", pausePayload.getScanID(), pausePayload.getSiloID(), e);
                // An interrupt restores the thread's interrupt flag and abandons the rest of the
                // queue. Every other failure only skips the current payload.
                if (e instanceof InterruptedException)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        LoggerConstants.DEFAULT_LOGGER.info("Exiting PauseJobDispatchable. Sent {} pause requests.", getRequestCount());
    }

    public int getRequestCount()
    {
        return m_requestCount;
    }

    private void sendPauseRequest(PauseScanPayload pausePayload) throws Throwable
    {
        new AdminSiloTask("pause request", pausePayload.getSiloID(), () -> {
            LoggerConstants.DEFAULT_LOGGER.info("Sending pause request for scan {} on silo {}.", pausePayload.getScanID(), pausePayload.getSiloID());

            // A scan already paused for SCHEDULED_SCAN_MANUALLY_RESUMED keeps that reason instead
            // of taking the payload's reason.
            if (scheduledScanIsManuallyResumed(pausePayload))
            {
                m_scanService.pauseScan(pausePayload.getScanID(), SchedulerServiceConstants.SCHEDULED_SCAN_MANUALLY_RESUMED);
            }
            else
            {
                m_scanService.pauseScan(pausePayload.getScanID(), pausePayload.getReason());
            }

            // The pause always happens first, so a scan outside a blackout is paused and then
            // resumed within the same request.
            if (!isBlackoutActive(pausePayload))
            {
                resumeScan(pausePayload);
            }

            LoggerConstants.DEFAULT_LOGGER.info("Sent pause request for scan {} on silo {}.", pausePayload.getScanID(), pausePayload.getSiloID());
            return null;
        }).runSynchronously();

        m_requestCount++;
    }

    private boolean scheduledScanIsManuallyResumed(PauseScanPayload pausePayload)
    {
        // A null reason returns false before equals is reached. The scan is fetched twice, and
        // both fetches must return a scan.
        return m_scanService.getScan(pausePayload.getScanID()).getReason() != null &&
                m_scanService.getScan(pausePayload.getScanID()).getReason().equals(SchedulerServiceConstants.SCHEDULED_SCAN_MANUALLY_RESUMED);
    }

    private boolean isBlackoutActive(PauseScanPayload pausePayload)
    {
        boolean isBlackoutActive = false;
        // True exactly when the scheduler service reports a blackout for the payload's silo and
        // site.
        if (m_schedulerService.checkForBlackout(pausePayload.getSiloID(), pausePayload.getSiteID()))
        {
            isBlackoutActive = true;
        }
        return isBlackoutActive;
    }

    private void resumeScan(PauseScanPayload pausePayload) throws ScanServiceException, IOException
    {
        BaseScan scan = m_scanService.getScan(pausePayload.getScanID());
        // If the scan no longer exists, nothing is resumed and the request still counts as sent.
        if (scan != null)
        {
            // The adhoc check is separate from the automated and scheduled chain, so at most one
            // resume is sent. An adhoc scan resumes through the first block only, and any other
            // scan type is not resumed at all.
            if (ScanType.SCAN_TYPE_ADHOC.equals(scan.getScanType()))
            {
                m_scanService.resumeScan(ScanType.SCAN_TYPE_ADHOC, pausePayload.getScanID());
                LoggerConstants.DEFAULT_LOGGER.info("Requested engine to resume adhoc scan as the blackout period is no longer in effect.", LogUtils.forScan(pausePayload.getScanID()));
            }

            if (ScanType.SCAN_TYPE_AUTOMATED.equals(scan.getScanType()))
            {
                m_scanService.resumeScan(ScanType.SCAN_TYPE_AUTOMATED, pausePayload.getScanID());
                LoggerConstants.DEFAULT_LOGGER.info("Requested engine to resume automated scan as the blackout period is no longer in effect.", LogUtils.forScan(pausePayload.getScanID()));
            }
            else if (ScanType.SCAN_TYPE_SCHEDULED.equals(scan.getScanType()))
            {
                // A scheduled resume also needs the scan's template, looked up from its scan ID.
                m_scanService.resumeScheduledScan(scan.getScanType(), scan.getScanID(), getScanTemplateID(scan));
                LoggerConstants.DEFAULT_LOGGER.info("Requested engine to resume scheduled scan as the blackout period is no longer in effect.", LogUtils.forScan(pausePayload.getScanID()));
            }
        }
    }

    private ScanTemplateID getScanTemplateID(BaseScan scan)
    {
        return m_scanService.getScanTemplateUsingScanID(scan.getScanID());
    }
}
