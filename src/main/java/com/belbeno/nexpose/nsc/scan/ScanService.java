package com.belbeno.nexpose.nsc.scan;

import com.belbeno.assessment.policy.service.PolicyServiceException;
import com.belbeno.contracts.Contracts;
import com.belbeno.ingestor.DataOrigin;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.net.DNSName;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.assets.AssetRepository;
import com.belbeno.nexpose.engine.ScanEngineScanSummary;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.risk.service.RiskServiceException;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.scan.INexposeScanContext;
import com.belbeno.nexpose.scan.IScanLifecycleService;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanConfigRepository;
import com.belbeno.nexpose.scan.ScanCreationException;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.scan.id.EngineSubScanID;
import com.belbeno.nexpose.scan.multiengine.ExecutiveScanConfig;
import com.belbeno.nexpose.scheduler.ScanScheduleID;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.scan.config.BaseScanTemplate;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import org.quartz.SchedulerException;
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
    private SiteService          m_siteService;
    private SchedulerService     m_schedulerService;
    private AssetRepository      m_assetRepository;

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

    public void setSiteService(SiteService siteService)
    {
        m_siteService = Contracts.nonNullValue(siteService, "site service");
    }

    public void setSchedulerService(SchedulerService schedulerService)
    {
        m_schedulerService = Contracts.nonNullValue(schedulerService, "scheduler service");
    }

    public void setAssetRepository(AssetRepository assetRepository)
    {
        m_assetRepository = Contracts.nonNullValue(assetRepository, "asset repository");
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
     * @return nothing, so that a task can run it (StopScan).
     * @throws ScanServiceException if the engine cannot be told.
     */
    public Void stopScan(ScanID scanID, String stoppedBy) throws ScanServiceException
    {
        try
        {
            m_scanLifecycleService.stopScan(scanID, stoppedBy, false);
            return null;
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

    /**
     * @return the host names that the scan has scanned.
     */
    public List<DNSName> getScannedHosts(ScanID scanID) throws InvalidAddressException
    {
        List<DNSName> hosts = new ArrayList<>();

        for (String host : m_scanRepository.getScannedHosts(scanID))
        {
            hosts.add(new DNSName(host));
        }

        return hosts;
    }

    public ScanRepository.DateRange getLatestDiscoveryScanDateRange(long discoveryConfigID)
    {
        return m_scanRepository.getLatestDiscoveryScanDateRange(discoveryConfigID);
    }

    /**
     * Recomputes the synopsis of the scan from its stored results. The risk and policy failures
     * declared are those that the scan diagnostics report.
     */
    public void updateSynopsis(ScanID scanID) throws RiskServiceException, PolicyServiceException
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
                engineID.getID());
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

    public void updateScheduledScanID(ScanID scanID, SiloID siloID, SiteID siteID, ScanScheduleID scheduleID) throws SQLException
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

    //-------------------------------------------
    //  Starting, resuming and restoring
    //-------------------------------------------

    /**
     * Starts a scan of a site with its own template, engine and targets.
     */
    public INexposeScanContext startNewScan(SiteID siteID, ScanType scanType) throws ScanServiceException
    {
        return startNewScanWithTemplate(siteID, scanType, null, null, null);
    }

    /**
     * Starts a scan of some assets and hosts of a site.
     */
    public INexposeScanContext startNewScan(SiteID siteID, Set<AssetID> assetIDs, ScanTargets hosts, ScanType scanType) throws ScanServiceException
    {
        return startNewScanWithTemplate(siteID, scanType, assetTargets(assetIDs, hosts), null, null);
    }

    /**
     * Starts a scan of assets, in the first site of the first asset.
     */
    public INexposeScanContext startNewScan(List<AssetID> assetIDs, ScanType scanType) throws ScanServiceException
    {
        return startNewAssetScanWithTemplate(assetIDs, scanType, null, null);
    }

    /**
     * Starts a scan of assets with a template.
     *
     * @param siteID the site whose configuration the scan runs with; null for the first site of the
     *            first asset.
     */
    public INexposeScanContext startNewAssetScanWithTemplate(List<AssetID> assetIDs, ScanType scanType, ScanTemplateID scanTemplateID, SiteID siteID)
            throws ScanServiceException
    {
        if (siteID == null)
        {
            List<Site> sites = m_siteService.getSite(assetIDs.get(0));

            if (sites.isEmpty())
            {
                throw new ScanServiceException("Asset " + assetIDs.get(0) + " belongs to no site.");
            }

            siteID = sites.get(0).getID();
        }

        return startNewScanWithTemplate(siteID, scanType, assetTargets(assetIDs, null), scanTemplateID, null);
    }

    public INexposeScanContext startNewScanWithTemplate(SiteID siteID, ScanType scanType, ScanTemplateID scanTemplateID) throws ScanServiceException
    {
        return startNewScanWithTemplate(siteID, scanType, null, scanTemplateID, null);
    }

    /**
     * Starts a scan of a site, returning once it runs.
     *
     * @param targets the targets to scan instead of the site's; null for the site's.
     * @param scanTemplateID the template instead of the site's; null for the site's.
     * @param engineID the engine instead of the site's; null for the site's.
     */
    public INexposeScanContext startNewScanWithTemplate(SiteID siteID, ScanType scanType, ScanTargets targets, ScanTemplateID scanTemplateID, EngineID engineID)
            throws ScanServiceException
    {
        ScannableScanConfig config = newScannableScanConfig(siteID, scanType, targets, scanTemplateID, engineID);
        EngineID engine = engineID != null ? engineID : new EngineID(config.getScanConfig().getEngine());

        return startNewScan(new ExecutiveScanConfig(Collections.singletonMap(engine, config.getIncludedScanTargets()), config), siteID, scanType);
    }

    /**
     * Starts the scan of a site's schedule, with the schedule's template and engine.
     */
    public INexposeScanContext startScheduledScan(SiteID siteID, ScanTemplateID scanTemplateID, EngineID engineID) throws ScanServiceException
    {
        return startNewScanWithTemplate(siteID, ScanType.SCAN_TYPE_SCHEDULED, null, scanTemplateID, engineID);
    }

    /**
     * Starts a scan over the engines of the configuration, returning once it runs.
     */
    public INexposeScanContext startNewScan(ExecutiveScanConfig config, SiteID siteID, ScanType scanType) throws ScanServiceException
    {
        try
        {
            return getScanLauncher().launchScan(config, config.getName(), null);
        }
        catch (IOException | ScanCreationException e)
        {
            throw new ScanServiceException("Unable to start a scan of site " + siteID + ": " + e.getMessage(), e);
        }
    }

    /**
     * The configuration that a scan of a site runs with over several engines.
     *
     * @param scanID the scan that resumes, or null for a new scan.
     * @param userName the user who starts or resumes the scan.
     * @param scanTemplateID the template instead of the site's; null for the site's.
     * @param engineThreadsLimit the most scan threads of each engine; 0 for no limit.
     * @param engineTargets the targets of each engine, by engine ID.
     */
    public ExecutiveScanConfig getExecutiveScanConfig(ScanID scanID, ScanType scanType, int siteID, String userName, ScanTemplateID scanTemplateID,
            int engineThreadsLimit, Map<String, ScanTargets> engineTargets) throws ScanServiceException
    {
        ScannableScanConfig config = newScannableScanConfig(new SiteID(siteID), scanType, null, scanTemplateID, null);
        BaseScanTemplate template = config.getScanConfig().getScanTemplate();
        Map<EngineID, ScanTargets> targets = new HashMap<>();

        if (engineThreadsLimit > 0 && template.getScanThreads() > engineThreadsLimit)
        {
            template.setScanThreads(engineThreadsLimit);
        }

        for (Map.Entry<String, ScanTargets> entry : engineTargets.entrySet())
        {
            targets.put(new EngineID(Integer.valueOf(entry.getKey())), entry.getValue());
        }

        if (scanID != null)
        {
            updateUsername(scanID, userName);
        }

        return new ExecutiveScanConfig(targets, config);
    }

    /**
     * Resumes a paused scan over the engines of the configuration, returning once it runs.
     */
    public INexposeScanContext resumeScan(ExecutiveScanConfig config, ScanID scanID, ScanType scanType) throws ScanServiceException
    {
        try
        {
            return getScanLauncher().launchResumedScan(scanID, config, config.getName(), null, m_scanRepository);
        }
        catch (IOException | ScanCreationException e)
        {
            throw new ScanServiceException("Unable to resume scan " + scanID + ": " + e.getMessage(), e);
        }
    }

    /**
     * Resumes a paused scan with the configuration that it started with.
     */
    public INexposeScanContext resumeScan(ScanType scanType, ScanID scanID) throws ScanServiceException
    {
        return resumeScheduledScan(scanType, scanID, null);
    }

    /**
     * Resumes a paused scan with a template.
     *
     * @param scanTemplateID the template to resume with; null for the scan's own.
     */
    public INexposeScanContext resumeScheduledScan(ScanType scanType, ScanID scanID, ScanTemplateID scanTemplateID) throws ScanServiceException
    {
        return resumeScan(getExecutiveScanConfig(scanID, scanType, scanTemplateID), scanID, scanType);
    }

    /**
     * Watches again a scan that ran when the console stopped, without starting it again.
     */
    public void restoreScan(ScanID scanID, String reason) throws ScanServiceException
    {
        BaseScan scan = getScan(scanID);
        ExecutiveScanConfig config = getExecutiveScanConfig(scanID, scan.getScanType(), null);

        try
        {
            m_scanLifecycleService.restoreScan(new SiloScanID(config.getSiloID(), scanID.getID()), config, reason, null, m_scanRepository);
        }
        catch (IOException | ScanCreationException e)
        {
            throw new ScanServiceException("Unable to restore scan " + scanID + ": " + e.getMessage(), e);
        }
    }

    /**
     * Starts a scan of a site in the background, in the silo of the site.
     */
    public void queueScan(SiteID siteID) throws ScanServiceException
    {
        AdminSiloTask<INexposeScanContext> task = new AdminSiloTask<>("queue-scan", siloOf(siteID),
                () -> startNewScan(siteID, ScanType.SCAN_TYPE_ADHOC));
        // The task keeps what the launch threw; reading it once the task ends logs a refused scan.
        task.setDoneCallback(task::get);
        NexsharedAvoidUsingMeBeanProvider.getTaskExecutor().execute(task);
    }

    /**
     * Queues the change of a scan's status that a user asked for: a running scan may be paused
     * or stopped, a paused one resumed or stopped.
     *
     * @return false when the scan cannot change to that status.
     */
    public boolean update(ScanID scanID, com.belbeno.nex.nsc.scan.ScanStatus requested)
    {
        boolean running = isScanRunning(scanID);
        boolean paused = isScanPaused(scanID);
        String user = SecurityContextHolderFacade.getUser().getUserName();
        Callable<Object> change;

        switch (requested)
        {
            case PAUSED:
                change = () -> { pauseScan(scanID, user); return null; };
                break;
            case RUNNING:
                change = () -> resumeScan(ScanType.SCAN_TYPE_ADHOC, scanID);
                break;
            default:
                change = () -> { stopScan(scanID, user); return null; };
                break;
        }

        if (requested == com.belbeno.nex.nsc.scan.ScanStatus.PAUSED ? !running
                : requested == com.belbeno.nex.nsc.scan.ScanStatus.RUNNING ? !paused : !(running || paused))
        {
            return false;
        }

        NexsharedAvoidUsingMeBeanProvider.getTaskExecutor().execute(new AdminSiloTask<>("update-scan-status", siloOf(getScan(scanID).getSiteID()), change));

        return true;
    }

    /**
     * Schedules a one-time scan of some assets and hosts of a site.
     */
    public void scheduleAdHocScan(SiteID siteID, Set<AssetID> assetIDs, ScanTargets hosts, ScanRepeater repeater) throws ScanServiceException
    {
        Site site = m_siteService.getSite(siteID);

        try
        {
            m_schedulerService.createAdHocScanSchedule(new SiteConfig(site, site.getScanConfigs().get(0).getID().getSiloID()), repeater,
                    assetTargets(assetIDs, hosts));
        }
        catch (SchedulerException e)
        {
            throw new ScanServiceException("Unable to schedule a scan of site " + siteID + ": " + e.getMessage(), e);
        }
    }

    /**
     * Imports the scan that an exported scan archive holds into a site.
     *
     * @param properties the properties of the archive; its scan.name names the scan.
     * @param scanDir the directory of the archive's scan log.
     * @return the imported scan.
     */
    public ScanID importScan(SiteID siteID, Properties properties, File scanDir) throws IOException
    {
        try
        {
            return NSCAvoidUsingMeBeanProvider.getScanLogImporterFactory().createScanLogImporter(scanDir, properties.getProperty("scan.name"), siteID, false)
                    .importScanFromLog();
        }
        catch (ScanResultsImportException e)
        {
            throw new IOException("Unable to import the scan into site " + siteID + ": " + e.getMessage(), e);
        }
    }

    /**
     * Finishes a scan whose results have been imported: its status, end time and synopsis.
     */
    public void integrate(ScanID scanID, byte status)
    {
        m_scanRepository.setScanStatus(scanID, ScanStatus.fromByte(status).getCharStatus());
        m_scanRepository.setScanEndTime(scanID, System.currentTimeMillis());
        m_scanRepository.updateScanSynopsis(scanID);
    }

    /**
     * Checks that a scan may start in a site: a blackout in effect forbids it unless forced.
     *
     * @return null when the scan may start, else why it may not.
     */
    public String overrideActiveBlackout(SiloID siloID, SiteID siteID, boolean force)
    {
        if (force || !m_schedulerService.checkForBlackout(siloID, siteID))
        {
            return null;
        }

        return "A blackout is in effect for site " + siteID + "; force the scan to start it anyway.";
    }

    /**
     * @return the last scan of an asset and when it ran, or null if it has none.
     */
    public AssetScanInfo getScanInfo(AssetID assetID)
    {
        Asset asset = m_assetRepository.getAsset(assetID);

        return asset == null || asset.getScanID() == null ? null : new AssetScanInfo(asset.getScanID(), new Date(asset.getLastScanDate()));
    }

    /**
     * @return the engine column of a scan over several engines in the scan listing.
     */
    public String getEngineListingDisplayName(ScanID scanID, long totalEngines)
    {
        return totalEngines + " engines";
    }

    /**
     * The configuration of an existing scan, on the engines that it ran on.
     */
    private ExecutiveScanConfig getExecutiveScanConfig(ScanID scanID, ScanType scanType, ScanTemplateID scanTemplateID) throws ScanServiceException
    {
        BaseScan scan = getScan(scanID);

        if (scan == null)
        {
            throw new ScanServiceException("No scan with ID " + scanID + ".");
        }

        ScanTemplateID templateID = scanTemplateID != null ? scanTemplateID : getScanTemplateUsingScanID(scanID);
        ScannableScanConfig config = newScannableScanConfig(scan.getSiteID(), scanType, null, templateID, null);
        Map<EngineID, ScanTargets> targets = new HashMap<>();

        for (EngineSubScanID subScanID : m_scanRepository.getMultiEngineSubScanResultStatusForScan(scanID).keySet())
        {
            targets.put(subScanID.getEngineID(), config.getIncludedScanTargets());
        }

        if (targets.isEmpty())
        {
            targets.put(new EngineID(config.getScanConfig().getEngine()), config.getIncludedScanTargets());
        }

        return new ExecutiveScanConfig(targets, config);
    }

    /**
     * The configuration that a scan of a site runs with: the site's, with another template,
     * engine or targets where given.
     */
    private ScannableScanConfig newScannableScanConfig(SiteID siteID, ScanType scanType, ScanTargets targets, ScanTemplateID scanTemplateID, EngineID engineID)
            throws ScanServiceException
    {
        Site site = m_siteService.getSite(siteID);

        if (site == null || site.getScanConfigs().isEmpty())
        {
            throw new ScanServiceException("Site " + siteID + " has no scan configuration.");
        }

        ScanConfig scanConfig = site.getScanConfigs().get(0);

        try
        {
            if (scanTemplateID != null)
            {
                scanConfig.setScanTemplate(m_scanTemplateService.getScanTemplate(scanTemplateID.getID()));
            }
        }
        catch (UnlicensedScanTemplateException e)
        {
            throw new ScanServiceException("The scan template " + scanTemplateID + " is not licensed.", e);
        }

        if (engineID != null)
        {
            scanConfig.setEngine(engineID.getID());
        }

        ScannableScanConfig config = new ScannableScanConfig(new SiteConfig(site, scanConfig.getID().getSiloID()), scanType);

        if (targets != null && !targets.isEmpty())
        {
            config.setScanTargets(targets);
        }

        return config;
    }

    /**
     * @return the silo of the site.
     */
    private SiloID siloOf(SiteID siteID)
    {
        return m_siteService.getSite(siteID).getScanConfigs().get(0).getID().getSiloID();
    }

    /**
     * @return the hosts, with the address of each asset.
     */
    private ScanTargets assetTargets(Collection<AssetID> assetIDs, ScanTargets hosts) throws ScanServiceException
    {
        ScanTargets targets = hosts != null ? new ScanTargets(hosts) : new ScanTargets();

        for (AssetID assetID : assetIDs)
        {
            Asset asset = m_assetRepository.getAsset(assetID);

            try
            {
                if (asset != null && asset.getAssetIP() != null)
                {
                    targets.add((IAddress<?>) new IPAddress(asset.getAssetIP()));
                }
            }
            catch (InvalidAddressException e)
            {
                throw new ScanServiceException("Asset " + assetID + " has no valid address.", e);
            }
        }

        if (targets.isEmpty() && !assetIDs.isEmpty())
        {
            throw new ScanServiceException("None of the chosen assets has an address to scan.");
        }

        return targets;
    }

    /**
     * The scan lifecycle service that the console made, which starts scans without waiting for
     * them to end.
     */
    private ScanLifecycleService getScanLauncher()
    {
        return (ScanLifecycleService) m_scanLifecycleService;
    }
}
