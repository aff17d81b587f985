/*
 * Pauses one scan as a scheduled task. dispatch runs the pause inside an admin task for the scan's
 * silo, and run calls dispatch and logs when the result is null. The retry counter changes only
 * through incrementRetry, and the error flag is set only by dispatch.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.nexpose.scheduler.ITaskDispatchable;

public class ScanPauseDispatchable implements ITaskDispatchable<BaseScan, ScanID> {

	private int retryCount = 0;
	private SiloID m_siloID;
	private String m_userName;

	private BaseScan m_baseScan;
	/**
	 * Set by dispatch. It is false after the task body completes, true on the site-lock message,
	 * and true on other failures unless the scan already shows paused.
	 */
	private boolean m_isErrorRecorded = false;

	protected ScanService m_scanService;

	public ScanPauseDispatchable(BaseScan baseScan, ScanService scanService, SiloID siloID, String userName) {
		this.m_baseScan = baseScan;
		this.m_scanService = scanService;
		this.m_siloID = siloID;
		this.m_userName = userName;
	}

	@Override
	public ScanID dispatch() {
		ScanID scanID = null;

		try {
			scanID = new AdminSiloTask<ScanID>("run pause scan", m_siloID, () -> {
				LoggerConstants.DEFAULT_LOGGER.info("Received pause scan request for" + LogUtils.forSilo(m_siloID) + LogUtils.forScan(m_baseScan.getScanID()));
				// A scan that is not running is not an error here. The status is logged and the
				// scan ID is still returned, so run treats the request as dispatched.
				if(m_scanService.isScanRunning(m_baseScan.getScanID())){
					m_scanService.pauseScan(m_baseScan.getScanID(), m_userName);
				} else {
					LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Scan is not currently running. Scan status is: " + m_scanService.getScanStatus(m_baseScan.getScanID()), new String[0]) + ". Unable to pause.", LogUtils.forSite(m_baseScan.getSiteID()), LogUtils.forScan(m_baseScan.getScanID()));
				}
				m_isErrorRecorded = false;
				return m_baseScan.getScanID();
			}).runSynchronously();
		} catch (RuntimeException e) {
			// Only this exact lock message marks an error. Any other runtime exception leaves the
			// flag as it was, and dispatch returns null.
			if("This site is in use and cannot be locked for this request.".equals(e.getMessage())){
				m_isErrorRecorded = true;
			}
		} catch (Throwable e) {
			LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Problem when pausing scan.", LogUtils.forSite(m_baseScan.getSiteID()), LogUtils.forScan(m_baseScan.getScanID())), e);
  			// Only checked exceptions and errors reach here, because runtime exceptions are caught
  			// above. A scan that already shows paused is not recorded as an error.
  			m_isErrorRecorded = !m_scanService.getScanStatus(m_baseScan.getScanID()).equals(ScanStatus.STATUS_PAUSED);
		}
		return scanID;
	}


	public String getName() {
		return "PauseScan: SiteID: " + m_baseScan.getSiteID() + " ScanID: " + m_baseScan.getScanID();
	}

	@Override
	public String toString() {
		return "pause-" + m_baseScan.getSiteID() + "-" + m_baseScan.getScanID();
	}

	@Override
	public BaseScan getPayload() {
		return m_baseScan;
	}

	public boolean isErrorRecorded() {
		return m_isErrorRecorded;
	}

	public int retryCount() {
		return retryCount;
	}

	public void incrementRetry() {
		retryCount++;
	}

	@Override
	public void run() {
		// The task body always returns the scan ID, so null here means the admin task threw.
		if (dispatch() == null) {
			// The job was not successfully dispatched.
			LoggerConstants.DEFAULT_LOGGER.info("PauseDispatchable was unsuccessful. The job will be queued again.");
		}
	}
}
