package com.belbeno.nexpose.nsc.scan;

import com.belbeno.contracts.Contracts;
import com.belbeno.ingestor.DataOrigin;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.net.IPAddress;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nexpose.engine.ScanEngineScanSummary;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.scan.IScanLifecycleService;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanConfigRepository;
import com.belbeno.nexpose.scan.ScanCreationException;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.scheduler.ScanScheduleID;
import com.belbeno.scan.config.BaseScanTemplate;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Pageable;

/**
 * The console's service for scans: their records, status, statistics and schedule details, read
 * and written through the scan and scan configuration repositories, and the pausing and stopping
 * of scans through the scan lifecycle service.
 */
public class ScanService
{
    private ScanRepository       m_scanRepository;
    private ScanConfigRepository m_scanConfigRepository;
    private ScanTemplateService  m_scanTemplateService;
    private IScanLifecycleService m_scanLifecycleService;

    /**
     * The name that stands for the console in the "paused by" or "stopped by" of the scans that it
     * pauses or stops itself.
     */
    private static final String SYSTEM = "system";

    public void setScanRepository(ScanRepository scanRepository)
    {
        m_scanRepository = Contracts.nonNullValue(scanRepository, "scan repository");
    }

    public void setScanConfigRepository(ScanConfigRepository scanConfigRepository)
    {
        m_scanConfigRepository = Contracts.nonNullValue(scanConfigRepository, "scan config repository");
    }

    public void setScanTemplateService(ScanTemplateService scanTemplateService)
    {
        m_scanTemplateService = Contracts.nonNullValue(scanTemplateService, "scan template service");
    }

    public void setScanLifecycleService(IScanLifecycleService scanLifecycleService)
    {
        m_scanLifecycleService = Contracts.nonNullValue(scanLifecycleService, "scan lifecycle service");
    }

    public ScanTemplateService getScanTemplateService()
    {
        return m_scanTemplateService;
    }

    //-------------------------------------------
    //  Scans
    //-------------------------------------------

    /**
     * @return the scan, or null if there is none with this ID.
     */
    public BaseScan getScan(ScanID scanID)
    {
        return m_scanRepository.getScan(scanID);
    }

    public Map<ScanID, BaseScan> getScans(Set<ScanID> scanIDs)
    {
        return m_scanRepository.getScans(scanIDs);
    }

    /**
     * @param siteID the site.
     * @param activeOnly true for the scans of the site that are in progress, false for all of them.
     * @return the scans.
     */
    public List<BaseScan> getScans(SiteID siteID, boolean activeOnly)
    {
        return activeOnly ? m_scanRepository.getActiveScans(siteID) : m_scanRepository.getScans(siteID);
    }

    /**
     * @return the scans in progress on the sites that the requesting user may see, by site ID.
     */
    public Map<Integer, List<BaseScan>> getActiveScans()
    {
        // The repository reads the requesting user from its own user ID provider.
        return m_scanRepository.getActiveScans((UserID) null);
    }

    /**
     * @return the scans in progress on the console's local engine.
     */
    public Set<ScanID> getLocalScans()
    {
        return m_scanRepository.getRunningLocalScans();
    }

    public BaseScan getLatestScan(SiteID siteID)
    {
        return m_scanRepository.getLatestScan(siteID);
    }

    public ScanID getLastScanID(ScanType type, SiteID siteID)
    {
        return m_scanRepository.getLastScanID(type, siteID);
    }

    public Page<BaseScan> getCompletedScans(SiteID siteID, PageCriteria criteria)
    {
        return m_scanRepository.getCompletedScans(siteID, criteria);
    }

    public Page<BaseScan> getScansForSiteID(SiteID siteID, PageCriteria criteria)
    {
        return m_scanRepository.getScansForSiteID(siteID, criteria);
    }

    public Page<ScanEngineScanSummary> getScanEngineSummaryForScan(ScanID scanID, PageCriteria criteria)
    {
        return m_scanRepository.getScanEngineSummaryForScan(scanID, criteria);
    }

    public org.springframework.data.domain.Page<BaseScan> getAllScans(Pageable pageable)
    {
        return m_scanRepository.getAllScans(pageable);
    }

    public org.springframework.data.domain.Page<BaseScan> getAllScansForEngineID(EngineID engineID, Pageable pageable)
    {
        return m_scanRepository.getAllScansForEngineID(engineID, pageable);
    }

    public Set<ScanID> getScansCompletedBefore(Date date)
    {
        return m_scanRepository.getScansCompletedBefore(date);
    }

    public ScanID getScanIDFromOrigin(DataOrigin origin)
    {
        return m_scanRepository.getScanIDFromOrigin(origin);
    }

    public SiteID getSiteID(ScanID scanID)
    {
        return m_scanRepository.getSiteForScan(scanID);
    }

    public Map<SiteID, Set<ScanID>> getSiteIDScanMap(Set<ScanID> scanIDs)
    {
        return m_scanRepository.getSiteIDsForScanIDs(scanIDs);
    }

    /**
     * Records a new scan of the configuration, without name: the scans of a schedule are named
     * when they start, and the others show their template's name.
     *
     * @param config the configuration the scan runs with, which gives its type.
     * @param scanConfig the stored scan configuration of the site.
     * @return the ID of the new scan.
     */
    public ScanID newScan(ScannableScanConfig config, ScanConfig scanConfig)
    {
        return m_scanRepository.newScan(scanConfig.getID(), config.getScanType(), null);
    }

    /**
     * Prepares the storage of the policy results of a scan: their partition, and the policies
     * that the scan template enables.
     */
    public void newPolicyScan(ScanID scanID, ScanConfig scanConfig)
    {
        m_scanRepository.createPolicyResultsPartition(scanID);
        m_scanRepository.storeEnabledPolicies(scanID, scanConfig);
    }

    public void removeScan(ScanID scanID)
    {
        m_scanRepository.removeScan(scanID);
    }

    //-------------------------------------------
    //  Status
    //-------------------------------------------

    public ScanStatus getScanStatus(ScanID scanID)
    {
        return ScanStatus.convertScanStatus(m_scanRepository.getScanStatus(scanID));
    }

    public void setScanStatus(ScanID scanID, char status)
    {
        m_scanRepository.setScanStatus(scanID, status);
    }

    public boolean isScanRunning(ScanID scanID)
    {
        return m_scanRepository.isScanRunning(scanID);
    }

    public boolean isScanPaused(ScanID scanID)
    {
        return m_scanRepository.isScanPaused(scanID);
    }

    /**
     * @return whether a scan runs on the console's local engine.
     */
    public boolean isScanRunningOnLocalEngine()
    {
        return !m_scanRepository.getRunningLocalScans().isEmpty();
    }

    //-------------------------------------------
    //  Pausing and stopping
    //-------------------------------------------

    /**
     * Pauses a scan. The scan keeps who or what paused it as its reason.
     *
     * @param pausedBy the user, or the system with its reason (such as a blackout).
     * @throws ScanServiceException if the engine cannot be told.
     */
    public void pauseScan(ScanID scanID, String pausedBy) throws ScanServiceException
    {
        try
        {
            m_scanLifecycleService.pauseScan(scanID, pausedBy);
        }
        catch (IOException | ScanCreationException e)
        {
            throw new ScanServiceException("Unable to pause scan " + scanID + ": " + e.getMessage(), e);
        }
    }

    /**
     * Pauses a scan as the requesting user.
     *
     * @return the site of the scan.
     */
    public SiteID pauseScan(SiloScanID scanID) throws ScanServiceException
    {
        pauseScan(scanID, SecurityContextHolderFacade.getUser().getUserName());
        return getSiteID(scanID);
    }

    /**
     * Pauses every scan that runs on the local engine, as the system.
     */
    public void pauseAllLocalScans() throws ScanServiceException
    {
        for (ScanID scanID : m_scanRepository.getRunningLocalScans())
        {
            pauseScan(scanID, SYSTEM);
        }
    }

    /**
     * Stops a scan. The scan keeps who or what stopped it as its reason.
     *
     * @param stoppedBy the user, or the system with its reason (such as the scan duration).
     * @throws ScanServiceException if the engine cannot be told.
     */
    public void stopScan(ScanID scanID, String stoppedBy) throws ScanServiceException
    {
        try
        {
            m_scanLifecycleService.stopScan(scanID, stoppedBy, false);
        }
        catch (IOException | ScanCreationException e)
        {
            throw new ScanServiceException("Unable to stop scan " + scanID + ": " + e.getMessage(), e);
        }
    }

    /**
     * Stops a scan as the requesting user.
     *
     * @return the site of the scan.
     */
    public SiteID stopScan(SiloScanID scanID) throws ScanServiceException
    {
        stopScan(scanID, SecurityContextHolderFacade.getUser().getUserName());
        return getSiteID(scanID);
    }

    /**
     * Stops a scan as the system, such as the last scan of a schedule that starts again.
     */
    public void stopScan(ScanID scanID) throws ScanServiceException
    {
        stopScan(scanID, SYSTEM);
    }

    public void setScansToAborted(Set<ScanID> scanIDs)
    {
        m_scanRepository.setScansToAborted(scanIDs);
    }

    /**
     * @return the scans marked as dispatched whose engines do not run them.
     */
    public List<ScanID> getInconsistentDispatchedScans()
    {
        return m_scanRepository.getInconsistentDispatchedScans();
    }

    public void fixInconsistentScans(Set<ScanID> scanIDs)
    {
        m_scanRepository.fixInconsistentScans(scanIDs);
    }

    //-------------------------------------------
    //  Statistics and results
    //-------------------------------------------

    public ScanStatistics getScanStatistics(ScanID scanID)
    {
        return m_scanRepository.getScanStatistics(scanID);
    }

    public Map<ScanID, ScanStatistics> siteScanStatistics(SiteID siteID)
    {
        return m_scanRepository.siteScanStatistics(siteID);
    }

    /**
     * @return the duration of the scan in milliseconds.
     */
    public long getScanDuration(ScanID scanID)
    {
        return m_scanRepository.getScanDuration(scanID);
    }

    public int getAssetCountForScan(ScanID scanID)
    {
        return m_scanRepository.getAssetCountForScan(scanID);
    }

    public List<IPAddress> getScannedIPs(ScanID scanID)
    {
        return m_scanRepository.getScannedIPs(scanID);
    }

    public List<String> getScannedHosts(ScanID scanID)
    {
        return m_scanRepository.getScannedHosts(scanID);
    }

    public ScanRepository.DateRange getLatestDiscoveryScanDateRange(long discoveryConfigID)
    {
        return m_scanRepository.getLatestDiscoveryScanDateRange(discoveryConfigID);
    }

    public void updateSynopsis(ScanID scanID)
    {
        m_scanRepository.updateScanSynopsis(scanID);
    }

    //-------------------------------------------
    //  Names, templates and configurations
    //-------------------------------------------

    public String getScanName(ScanID scanID)
    {
        return m_scanRepository.getScanName(scanID);
    }

    public void updateScanName(ScanID scanID, String scanName)
    {
        m_scanRepository.updateScanName(scanID, scanName);
    }

    public void updateUsername(ScanID scanID, String username)
    {
        m_scanRepository.updateScanUsername(scanID, username);
    }

    public ScanConfig getScanConfig(ScanID scanID)
    {
        return m_scanConfigRepository.getScanConfig(scanID);
    }

    public ScanTemplateID getScanTemplateUsingScanID(ScanID scanID)
    {
        return m_scanConfigRepository.getScanTemplateUsingScanID(scanID);
    }

    /**
     * @return the name of the scan's template; its ID when the template is not licensed.
     */
    public String getScanTemplateName(ScanID scanID)
    {
        String templateID = m_scanTemplateService.getScanTemplateID(scanID);
        try
        {
            BaseScanTemplate template = m_scanTemplateService.getScanTemplate(templateID);
            return template != null ? template.getName() : templateID;
        }
        catch (UnlicensedScanTemplateException e)
        {
            return templateID;
        }
    }

    /**
     * Records the template and the engine of a scan that was started outside a repeating
     * schedule.
     *
     * @param engineIDForScan the ID of the engine that runs the scan.
     */
    public void insertAdhocScanDetails(ScanID scanID, BaseScanTemplate scanTemplate, int engineIDForScan)
    {
        m_scanRepository.insertAdhocScanDetails(scanID, scanTemplate, engineIDForScan);
    }

    /**
     * Records the template and the engine of the last scan of a one time schedule, which keeps no
     * schedule details of its own. The scan ran with the template, so it is licensed.
     */
    public void insertAdhocScanDetails(ScanID scanID, ScanTemplateID scanTemplateID, SiteID siteID, EngineID engineID)
    {
        try
        {
            insertAdhocScanDetails(scanID, m_scanTemplateService.getScanTemplate(scanTemplateID.toString()),
                (Integer) engineID.getID());
        }
        catch (UnlicensedScanTemplateException e)
        {
            throw new IllegalStateException("The template " + scanTemplateID + " of scan " + scanID + " is not licensed.", e);
        }
    }

    //-------------------------------------------
    //  Scheduled scans
    //-------------------------------------------

    public ScanTemplateID getScheduledScanTemplate(ScanScheduleID scheduleID, SiteID siteID)
    {
        return m_scanConfigRepository.getScheduledScanTemplate(scheduleID, siteID);
    }

    /**
     * @return the engine that the schedule names for its scans.
     */
    public EngineID engineForSchedule(ScanScheduleID scheduleID, SiteID siteID)
    {
        return m_scanConfigRepository.getEngineForScheduledScan(scheduleID, siteID);
    }

    public String getScheduleUsername(ScanScheduleID scheduleID, SiteID siteID)
    {
        return m_scanConfigRepository.getScheduleUsername(scheduleID, siteID);
    }

    public ScanScheduleID getScheduledScanIDForScanID(ScanID scanID, SiteID siteID)
    {
        return m_scanConfigRepository.getScheduledScanIDForScanID(scanID, siteID);
    }

    public ScanID getLastScheduledScanID(SiloID siloID, SiteID siteID, ScanScheduleID scheduleID)
    {
        return m_scanConfigRepository.getLastScheduledScanID(siloID, siteID, scheduleID);
    }

    public void updateScheduledScanID(ScanID scanID, SiloID siloID, SiteID siteID, ScanScheduleID scheduleID)
    {
        m_scanConfigRepository.updateScheduledScanID(scanID, siloID, siteID, scheduleID);
    }

    public void removeScheduledScanDetails(SiteID siteID, ScanScheduleID scheduleID)
    {
        m_scanConfigRepository.removeScheduledScanDetails(siteID, scheduleID);
    }

    public void saveScheduledScanName(ScanID scanID, ScanScheduleID scheduleID, SiteID siteID, ScanTemplateID scanTemplateID)
    {
        m_scanRepository.saveScheduledScanName(scanID, scheduleID, siteID, scanTemplateID);
    }

    public void updateScheduledScanPauseReason(ScanID scanID, String reason)
    {
        m_scanRepository.updateScheduledScanPauseReason(scanID, reason);
    }
}
