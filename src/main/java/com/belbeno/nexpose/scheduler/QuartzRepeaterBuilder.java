/*
 * Copies a site's blackout and schedule from SchedulerService into a ScanConfig. Each method
 * catches any Throwable from the lookup or the setter, logs it and still returns the same
 * ScanConfig. Callers can therefore chain both calls, and a failed step leaves that part of the
 * config as it was.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.scan.ScanConfig;

public class QuartzRepeaterBuilder {

    private SchedulerService m_schedulerService;
    public QuartzRepeaterBuilder(SchedulerService schedulerService) {
        m_schedulerService = schedulerService;
    }

    public ScanConfig addQuartzBlackout(ScanConfig scanConfig, SiloID siloID, SiteID siteID) {
        try {
            scanConfig.setBlackout(m_schedulerService.getSiteBlackout(siloID, siteID));
        } catch (Throwable e) {
            LoggerConstants.DEFAULT_LOGGER.error("QuartzRepeaterBuilder failed to add blackout to ScanConfig: " + e.getMessage(), e);
        }
        return scanConfig;
    }

    public ScanConfig addQuartzSchedule(ScanConfig scanConfig, SiloID siloID, SiteID siteID) {
        try {
            scanConfig.schedule(m_schedulerService.getSiteSchedule(siloID, siteID));
        } catch (Throwable e) {
            LoggerConstants.DEFAULT_LOGGER.error("QuartzRepeaterBuilder failed to add schedule to ScanConfig: " + e.getMessage(), e);
        }
        return scanConfig;
    }

}
