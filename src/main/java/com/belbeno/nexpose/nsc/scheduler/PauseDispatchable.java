package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scheduler.ITaskDispatchable;
import com.belbeno.nexpose.scheduler.PauseScanPayload;
import com.belbeno.nexpose.scheduler.ScanJobPayload;
import com.belbeno.nexpose.scheduler.SchedulerServiceConstants;

import org.quartz.JobExecutionContext;

/**
 * A <code>ITaskDispatchable</code> implementation that leads to a scan being
 * paused through the {@link ScanService}.
 */
public class PauseDispatchable implements ITaskDispatchable<ScanJobPayload, ScanID>
{
	private PauseScanPayload payload;

	protected ScanService m_scanService;

	/**
	 * Flag used to determine whether an error was recorded while pausing.
	 */
	private boolean m_isErrorRecorded = false;

	/**
	 * The number of retries for pausing the scan.
	 */
	private int retryCount = 0;



	/**
	 * Constructor.
	 * @param context The JobExecutionContext.
	 * @param scanService The ScanService.
	 */
	public PauseDispatchable(JobExecutionContext context, ScanService scanService)
	{
		m_scanService = scanService;
		// PAYLOAD must be a PauseScanPayload; every method below reads this one cast value.
		this.payload = (PauseScanPayload) context.getJobDetail().getJobDataMap().get("PAYLOAD");
	}

	/**
	 * Pauses the scan from the payload through the scan service
	 * if it is running. Returns null if an error occurs.
	 */
	public ScanID dispatch()
	{
		ScanID scanId = null;
		try
		{
			scanId = (ScanID) new AdminSiloTask("run pause scan", payload.getSiloID(), () -> {
				LoggerConstants.DEFAULT_LOGGER.info("Received pause scan request for {}", payload.getName());
				// A scan already paused for a blackout is relabelled as paused for duration before
				// the running check.
				if (m_scanService.isScanPaused(payload.getScanID()))
				{
					if(m_scanService.getScan(payload.getScanID()).getReason().equals(SchedulerServiceConstants.BLACKOUT_PAUSE))
					{
						m_scanService.updateScheduledScanPauseReason(payload.getScanID(), SchedulerServiceConstants.DURATION);
					}
			        }

				// Only a running scan is paused; any other status is logged and still returns the
				// scan ID.
				if (m_scanService.isScanRunning(payload.getScanID()))
				{
					m_scanService.pauseScan(payload.getScanID(), SchedulerServiceConstants.DURATION);
				}
				else
				{
					LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Scan is not currently running. Scan status is: " + m_scanService.getScanStatus(payload.getScanID()) + ". Unable to pause.", LogUtils.forSilo(payload.getSiloID()), LogUtils.forSite(payload.getSiteID()), LogUtils.forScan(payload.getScanID())));
				}
				// Do this last. This will retry on error
				m_isErrorRecorded = false;
				return payload.getScanID();
			}).runSynchronously();
		}
		catch (RuntimeException ex)
		{
			// Every runtime exception sets the error flag; those other than the site-lock
			// message are also logged.
			if ("This site is in use and cannot be locked for this request.".equals(ex.getMessage()))
			{
				// this is a recoverable error
				m_isErrorRecorded = true;
			}
			else
			{
				LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Problem when pausing scan.", LogUtils.forSilo(payload.getSiloID()), LogUtils.forSite(payload.getSiteID()), LogUtils.forScan(payload.getScanID())), ex);
				m_isErrorRecorded = true;
			}
		}
		catch(Throwable t)
		{
			LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Problem when pausing scan.", LogUtils.forSilo(payload.getSiloID()), LogUtils.forSite(payload.getSiteID()), LogUtils.forScan(payload.getScanID())), t);
			m_isErrorRecorded = true;
		}

		// Null after any exception, which run reports as unsuccessful.
		return scanId;
	}

	/**
	 * @return Returns the name of this dispatchable.
	 */
	public String getName()
	{
		return "PauseScan: SiloID: " + payload.getSiloID() + ", SiteID: " + payload.getSiteID() + " ScanID: " + payload.getScanID();
	}

	/**
	 * @return The string representation of this object.
	 */
	public String toString()
	{
		return "pause-" + payload.getSiloID().hashCode() + "-" + payload.getSiteID() + "-" + payload.getScanID();
	}

	public ScanJobPayload getPayload()
	{
		return payload;
	}

	/**
	 * @return True if an error was recorded.
	 */
	public boolean isErrorRecorded()
	{
		return m_isErrorRecorded;
	}

	/**
	 * @return The current retry count.
	 */
	public int retryCount()
	{
		return retryCount;
	}

	/**
	 * Increments the number of retries.
	 */
	public void incrementRetry()
	{
		retryCount++;
	}

	/**
	 * Dispatches the pause request.
	 */
	public void run()
	{
		// Only a null scan ID is reported here; the error flag is not read.
		if(this.dispatch() == null)
		{
			LoggerConstants.DEFAULT_LOGGER.info("PauseDispatchable was unsuccessful. The job will be queued again.");
		}
	}
}
