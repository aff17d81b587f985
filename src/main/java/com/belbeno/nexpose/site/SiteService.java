package com.belbeno.nexpose.site;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.belbeno.auth.CredentialValidationException;
import com.belbeno.contracts.Contracts;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.ingestor.Ingestable;
import com.belbeno.lang.Collections;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.context.AssetCollectorContext;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.integrator.AssetImportService;
import com.belbeno.nex.nsc.integrator.Integration;
import com.belbeno.nex.nsc.integrator.IntegrationException;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.GlobalPrivileges;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.PrivilegeScope;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.repo.types.Duration;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nex.system.silo.ISiloIDExecutor;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nex.system.silo.SiloService;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.Constants;
import com.belbeno.nexpose.alert.AlertID;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.assessments.AssessmentSummaryComparison;
import com.belbeno.nexpose.assetgroups.AssetGroupUpdateManager;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.assetgroups.services.AssetCollectionEventType;
import com.belbeno.nexpose.assetgroups.services.StaticAssetCollectionEvent;
import com.belbeno.nexpose.assets.AssetAssessment;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigBuilder;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigRepository;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigService;
import com.belbeno.nexpose.config.discovery.service.DiscoveryConfigServiceException;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.repo.NoSuchCredentialException;
import com.belbeno.nexpose.credentials.repo.ScanCredentialRepositoryException;
import com.belbeno.nexpose.credentials.service.IScanCredentialService;
import com.belbeno.nexpose.credentials.service.ScanCredentialServiceException;
import com.belbeno.nexpose.discovery.DiscoveryAsset;
import com.belbeno.nexpose.discovery.DiscoveryAssetRepository;
import com.belbeno.nexpose.discovery.repo.DiscoveryAssetRepositoryException;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineRepository;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.ScanEngineType;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;
import com.belbeno.nexpose.events.domain.SiteEvent;
import com.belbeno.nexpose.events.domain.TagEvent;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.risk.RiskService;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.site.repo.SiteRepositoryException;
import com.belbeno.nexpose.site.service.ActiveScanException;
import com.belbeno.nexpose.site.service.ISiteEvent;
import com.belbeno.nexpose.site.service.ISiteUpdater;
import com.belbeno.nexpose.site.service.SiteDelayUpdater;
import com.belbeno.nexpose.site.service.SiteLicenseException;
import com.belbeno.nexpose.site.service.SiteServiceCodedException;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.nexpose.tags.ITagListener;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.nexpose.webapp.WebAppAuthInfoRepositoryException;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scheduler.Blackout;
import com.belbeno.scheduler.Schedule;
import com.belbeno.thread.DaemonThreadFactory;
import com.belbeno.validation.Validation;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.quartz.SchedulerException;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import static com.belbeno.contracts.Contracts.nonNullValue;
import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.nex.system.rbac.privilege.Privilege.ASSET_VIEW;
import static com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_ADD_USERS_TO_SITE;
import static com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_SITES;
import static com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_TAGS;
import static com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_SCAN_ALERTS;
import static com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_SCAN_CREDENTIALS;
import static com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_SCAN_ENGINE;
import static com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_SCAN_TEMPLATE;
import static com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_SETTINGS;
import static com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_TARGETS;
import static com.belbeno.nex.system.rbac.privilege.Privilege.SITE_SCAN;
import static com.belbeno.nex.system.rbac.privilege.Privilege.SITE_SCHEDULE_SCANS;
import static com.belbeno.nex.system.rbac.privilege.Privilege.SITE_VIEW;
import static com.belbeno.nexpose.log.LogUtils.forSilo;
import static com.belbeno.nexpose.log.LogUtils.forSite;
import static com.belbeno.nexpose.log.LogUtils.format;
import static com.belbeno.nexpose.log.LogUtils.withTime;

/**
 * SiteService: Let's you manage sites.
 */
@Service
public class SiteService
{
    /**
     * Collaborators are set through the fluent setters below, each of which returns this. Most of
     * them reject null.
     */
    private SiloService                    m_siloService;
    private IRequestUserProvider           m_userProvider;
    private UserPrivilegeRepository        m_userPrivilegeRepository;
    private DiscoveryAssetRepository       m_discoveredAssetRepository;
    private DiscoveryConfigRepository      m_discoveryConfigRepository;
    private IAssetGroupService             m_assetGroupService;
    private SchedulerService               m_schedulerService;
    private ISiteListener                  m_siteListener;
    private IHookProvider                  m_hookProvider;
    private SiteRepository                 m_siteRepository;
    private com.belbeno.nex.nsc.site.SiteRepository m_nexSiteRepository;
    private ISiloIDProvider                m_siloIDProvider;
    private ExecutorService                m_taskExecutor;
    private ScanEngineRepository           m_scanEngineRepository;
    private final static int               MAX_GROUPS            = 44;

    /**
     * This is static, so the manager set through any instance is shared by all SiteService
     * instances.
     */
    private static NexposeLicenseManager ms_licManager;
    /**
     * Uses daemon threads, so pending dynamic-site updates never keep the JVM alive. Threads are
     * created on demand.
     */
    private final ExecutorService         m_cachedPool               = Executors.newCachedThreadPool(new DaemonThreadFactory("dynamic-site-updater-pool"));
    /**
     * Holds one updater per silo, keyed by silo ID. It is null until init runs.
     */
    private Map<SiloID, ISiteUpdater>      m_dsUpdaters;
    private RiskService                    m_riskService;
    private ScanRepository                 m_scanRepository;
    private ScanEngineService              m_scanEngineService;
    private ScanTemplateService            m_scanTemplateService;
    private IScanCredentialService         m_scanCredentialService;
    private ITagListener                   m_tagListener;
    private ITagService                    m_tagService;
    private EventBus                       m_eventBus;
    private AssetImportService             m_assetImportService;
    private AssetGroupUpdateManager        m_assetGroupUpdateManager;


    public SiteService setUserPrivilegeRepository(UserPrivilegeRepository repository)
    {
        m_userPrivilegeRepository = repository;
        return this;
    }
    public SiteService setRequestUserProvider(IRequestUserProvider provider)
    {
        m_userProvider = provider;

        return this;
    }

    public SiteService setSiloService(SiloService service) {
        m_siloService = service;

        return this;
    }

    public SiteService setNexposeLicenseManager(NexposeLicenseManager mgr) {
        ms_licManager = mgr;
        return this;
    }

    public SiteService setRiskService(RiskService service) {
        m_riskService = service;
        return this;
    }

    public SiteService setScanRepository(ScanRepository repository)
    {
        m_scanRepository = repository;
        return this;
    }

    public SiteService setScanEngineService(ScanEngineService service) {
        m_scanEngineService = Contracts.nonNullValue(service, "The scan engine service parameter cannot be null.");
        return this;
    }

    public SiteService setScanTemplateService(ScanTemplateService service) {
        m_scanTemplateService = Contracts.nonNullValue(service, "The scan template service parameter cannot be null.");
        return this;
    }

    public SiteService setAssetImportService(AssetImportService service) {
        m_assetImportService = Contracts.nonNullValue(service, "The asset import service parameter cannot be null.");
        return this;
    }

    public SiteService setScanCredentialService(IScanCredentialService service) {
        m_scanCredentialService = Contracts.nonNullValue(service, "Scan credential service cannot be null.");
        return this;
    }

    public SiteService setTagListener(ITagListener listener) {
        m_tagListener = Objects.requireNonNull(listener, "The tag listener cannot be null");
        return this;
    }

    public SiteService setTagService(ITagService service) {
        m_tagService = Objects.requireNonNull(service, "The tag service cannot be null.");
        return this;
    }

    public SiteService setDiscoveryAssetRepository(DiscoveryAssetRepository repository)
    {
        m_discoveredAssetRepository = repository;
        return this;
    }

    public SiteService setDiscoveryConfigRepository(DiscoveryConfigRepository repository)
    {
        m_discoveryConfigRepository = repository;
        return this;
    }

    public SiteService setAssetGroupService(IAssetGroupService service)
    {
        m_assetGroupService = Objects.requireNonNull(service, "The asset group service parameter cannot be null");
        return this;
    }

    public SiteService setSiteListener(ISiteListener listener)
    {
        m_siteListener = Objects.requireNonNull(listener,"The site listener parameter cannot be null");
        return this;
    }

    public SiteService setScanEngineRepository(ScanEngineRepository repository) {
        m_scanEngineRepository = Objects.requireNonNull(repository, "The engine repository cannot be null");
        return this;
    }

    public SiteService setSiloIDProvider(ISiloIDProvider provider) {
        m_siloIDProvider = Objects.requireNonNull(provider,"The silo id provider parameter cannot be null");
        return this;
    }

    public SiteService setSiteRepository(SiteRepository repository) {
        m_siteRepository = Objects.requireNonNull(repository, "The site repository parameter cannot be null");
        return this;
    }

    public SiteService setNexSiteRepository(com.belbeno.nex.nsc.site.SiteRepository repository) {
        m_nexSiteRepository = repository;
        return this;
    }

    public SiteService setTaskExecutor(ExecutorService service)
    {
        m_taskExecutor = Objects.requireNonNull(service,"The task executor parameter cannot be null");
        return this;
    }

    public SiteService setHookProvider(IHookProvider hookProvider) {
        m_hookProvider = Objects.requireNonNull(hookProvider,"The hook provider parameter cannot be null");
        return this;
    }

    public SiteService setSchedulerService(SchedulerService service) {
        m_schedulerService = Objects.requireNonNull(service,"The scheduler service parameter cannot be null");
        return  this;
    }

    public SiteService setEventBus(EventBus eventBus) {
        m_eventBus = Objects.requireNonNull(eventBus, "The event bus cannot be null");
        return this;
    }

    public SiteService setAssetGroupUpdateManager(AssetGroupUpdateManager assetGroupUpdateManager) {
        m_assetGroupUpdateManager = Objects.requireNonNull(assetGroupUpdateManager, "The asset group update manager cannot be null");
        return this;
    }

    public ScanTemplateService getScanTemplateService() {
        return m_scanTemplateService;
    }

    public Collection<Site> getSites(FTSearchCriteria criteria) {
        return m_siteRepository.getSites(criteria);
    }

    public Collection<Site> getSites(ScanEngineType type) {
        PageRequest pageRequest = new PageRequest(0, Integer.MAX_VALUE);

        return m_siteRepository.getSites(pageRequest).getB().stream()
                .filter(site -> site.getEngineType() != null && type == site.getEngineType())
                .collect(Collectors.toList());
    }

    public Pair<Integer,Collection<Site>> getSites(PageCriteria pageable) {
        return m_siteRepository.getSites(pageable);
    }

    /**
     * Updates the site using the passed configuration
     * @param config The configuration to update the site with
     * @throws SiteServiceException If the site cannot be updated
     */
    @Transactional (rollbackFor = SiteServiceException.class)
    public SiteID updateSite(SiteConfig config) throws SiteServiceException {
        // Order matters here. The stored config is read and agent sites are refused before
        // validation. Validation runs before defaults and discovery. Discovered targets are
        // refreshed before the license check, so the license counts the addresses the site will
        // actually scan. Nothing is written until every check passes.
        Objects.requireNonNull(config, "The site parameter cannot be null");
        SiteID siteID = config.getSiteID();

        //safety check #1: reject update when the site has agent assets
        Site site = m_siteRepository.getSite(siteID);

        // Agent sites are refused before any privilege check, validation or write.
        if (Site.SiteType.AGENT.equals(site.getSiteType()))
            throw new SiteServiceException("Cannot update site with agent assets.");

        //fetch the existing config without decrypting credentials
        SiteConfig oldConfig = getSiteConfigWithoutCredentialDecryption(siteID);
        int uid = m_userProvider.getUser().getUserID();

        // A user who holds SITE_SCAN on this site but lacks GLOBAL_ADD_USERS_TO_SITE has the
        // submitted user list discarded before validation and save.
        if (m_userPrivilegeRepository.hasPrivilege(uid, SITE_SCAN, PrivilegeScope.SITE, config.getSiteID().getID()) &&
            !m_userPrivilegeRepository.hasGlobalPrivilege(uid, GLOBAL_ADD_USERS_TO_SITE)) {

            config.clearUsers();
        }

        checkInvalidConfigurations(config, oldConfig);

        // NaN means no risk factor was given. It becomes the NORMAL factor before the license
        // check and the save.
        if (Float.isNaN(config.getRiskFactor())) {
            config.setRiskFactor(Site.RiskFactorType.NORMAL.getRiskFactor());
        }

        if (config.isDynamic()) {
            updateDiscoveredScanTargets(config);
        }

        String msg = checkLicense(siteID, config.getIncludedScanTargets(), config.getScanConfigs());
        if(msg != null) {
            throw new SiteLicenseException(msg);
        }

        // The stored discovery status belongs to the previous configuration, so it is cleared once
        // the new config has passed the license check.
        if(config.isDynamic()){
            //clean up discovery status when site config changes.
            m_siteRepository.setDiscoveryStatus(siteID, null);
        }

        // The repository fills this with the tags the save touched. Both the after-commit listener
        // task and the TagEvents below are driven from it, and an empty set produces no tag work.
        Set<TagID> tagUpdates = new HashSet<>();
        try {
            m_siteRepository.updateSite(config, oldConfig, tagUpdates);
        } catch (SiteRepositoryException e) {
            throw new SiteServiceCodedException(SiteServiceCodedException.ErrorCode.SCHEDULE_TIME_CLASH, e);
        } catch (SchedulerException e) {
            throw new SiteServiceCodedException(SiteServiceCodedException.ErrorCode.SCHEDULE_TIME_CLASH, e);
        }

        triggerTagUpdateEvent(siteID, tagUpdates);
        postSiteEvent(NexposeDomainSiloEventAction.UPDATED, siteID);
        // These TagEvents go on the event bus right away, inside the transaction. The tag listener
        // calls queued by triggerTagUpdateEvent wait for the commit instead.
        tagUpdates.stream().forEach(tagID -> m_eventBus.post(new TagEvent(m_siloIDProvider.getID(), tagID, NexposeDomainSiloEventAction.UPDATED)));

        return siteID;
    }

    /**
     * Creates a new site with the given the SiteConfig object.
     *
     * @param config The site config object.
     * @return The site ID
     * @throws SiteServiceException
     */
    @Transactional (rollbackFor = SiteServiceException.class)
    @RequiresPrivilege (GLOBAL_MANAGE_SITES)
    public SiteID createSite(SiteConfig config) throws SiteServiceException {

        // There is no stored config yet, so validation receives null as the current config and the
        // license check uses SiteID.NEW_ID.
        Objects.requireNonNull(config, "The site parameter cannot be null");

        checkInvalidConfigurations(config, null);

        if (Float.isNaN(config.getRiskFactor())) {
            config.setRiskFactor(Site.RiskFactorType.NORMAL.getRiskFactor());
        }

        String msg = checkLicense(SiteID.NEW_ID, config.getIncludedScanTargets(), config.getScanConfigs());
        if(msg != null) {
            throw new SiteLicenseException(msg);
        }

        if (config.isDynamic()) {
            updateDiscoveredScanTargets(config);
        }

        Set<TagID> tagUpdates = new HashSet<>();
        try {
            final SiteID siteID = m_siteRepository.createSite(config, tagUpdates);

            triggerTagUpdateEvent(config.getSiteID(), tagUpdates);
            tagUpdates.stream().forEach( tagID -> m_eventBus.post(new TagEvent(m_siloIDProvider.getID(), tagID, NexposeDomainSiloEventAction.UPDATED)));

            // The CREATED event carries the ID returned by the repository.
            postSiteEvent(NexposeDomainSiloEventAction.CREATED, siteID);
            return siteID;
        } catch (SiteRepositoryException e) {
            throw new SiteServiceException(e);
        }
    }

    /** A mechanism for determining whether the engine associated with a particular scan is an AWS engine.
     *
     * @param scanConfig scan config the scan configuration used to determine if the engine is a AWS engine
     * @return whether the ScanEngine is an AWS authorized engine
     */
    public boolean isAWSAuthorizedEngine(ScanConfig scanConfig) {
        boolean awsEngine = false;
        if (scanConfig != null) {
            int scanEngineID = scanConfig.getEngine();
            // The engine is looked up by its integer ID. A null config or an unknown engine gives
            // false.
            ScanEngine scanEngine = m_scanEngineRepository.getScanEngine(scanEngineID);
            if (scanEngine != null && ScanEngineType.AWS_RESTRICTED == scanEngine.getEngineType()) {
                awsEngine = true;
            }
        }
        return awsEngine;
    }

    /**
     * Creates a site
     * @param site The site to save
     * @return The saved site's ID
     * @throws SiteServiceException
     */
    @Transactional (rollbackFor = SiteServiceException.class)
    @RequiresPrivilege (GLOBAL_MANAGE_SITES)
    public SiteID createSite(Site site) throws SiteServiceException {
        // Only dynamic sites have their targets rebuilt from discovered assets before saving.
        // Static sites are stored with the targets they carry.
        Objects.requireNonNull(site, "The site parameter cannot be null");

        if (site.isDynamic()) {
            updateDiscoveredScanTargets(site);
        }

        final SiteID siteID = m_siteRepository.createSite(site);
        postSiteEvent(NexposeDomainSiloEventAction.CREATED, siteID);
        return siteID;
    }

    /**
     * Updates a site
     * @param site The site to update
     * @throws SiteServiceException
     */
    @Transactional (rollbackFor = SiteServiceException.class)
    public void updateSite(Site site) throws SiteServiceException {
        // Only dynamic sites are accepted; any other site reaches the IllegalArgumentException at
        // the end. The checks run in this order: existing ID, non-empty scan configs, unique name,
        // not an agent site, licensed discovery type, edit privilege, then GLOBAL_MANAGE_SITES for
        // discovery config or search criteria changes. Targets are rebuilt and license-checked
        // only after all of these pass.
        Objects.requireNonNull(site, "Site cannot be null");

        if (site.isDynamic()) {
            SiteID siteID = site.getID();

            // IDs of zero or below count as sites that were never saved. The cast expects the ID
            // to be an Integer.
            if (siteID == null || (Integer)siteID.getID() <= 0) {
                throw new IllegalArgumentException("Cannot update a site that does not exist.");
            }

            if (site.getScanConfigs().isEmpty()) {
                throw new IllegalArgumentException("Scan configs cannot be empty.");
            }

            // The name must resolve to this same site. A name that resolves to any other site is
            // reported as a duplicate.
            if (!m_siteRepository.getSiteID(site.getName()).equals(siteID)) {
                throw new SiteServiceException("Duplicate site name: " + site.getName() + " has been found.");
            }

            //reject update when the site has agent assets
            if (Site.SiteType.AGENT.equals(site.getSiteType()))
                throw new SiteServiceException("Cannot update site with agent assets.");


            // Service-level check for valid user and site pairing and privileges for user.
            SearchCriteria newCriteria = site.getSearchCriteria();

            if (!DiscoveryConfigService.isLicensed(site.getDiscoveryConfig().getType())) {
                throw new SiteServiceException("The discovery type is not supported");
            }

            UserID userID = m_userProvider.getUser().getID();
            String err = "User " + userID.getID() + " has insufficient privileges to save site " + siteID.getID();
            SitePrivileges privileges = m_userPrivilegeRepository.getSitePrivileges(userID, siteID);

            if (!privileges.canEditSite()) {
                throw new PrivilegeException(err);
            }

            // Users without GLOBAL_MANAGE_SITES may still save the site, but only while the
            // discovery config ID and the search criteria equal the stored ones. Objects.equals
            // treats two nulls as equal.
            boolean hasMgrSitePriv = false;
            GlobalPrivileges gsPrivileges = m_userPrivilegeRepository.getGlobalPrivileges(userID.getID());

            if (gsPrivileges.hasPrivilege(GLOBAL_MANAGE_SITES)) {
                hasMgrSitePriv = true;
            }

            ConfigID newDiscoveryConfigID = site.getDiscoveryConfig().getConfigID();
            ConfigID oldDiscoveryConfigID = m_siteRepository.getDiscoveryConfigID(site.getID());

            // User has to have manage site for discovery config change on site update.
            if (!hasMgrSitePriv && !Objects.equals(oldDiscoveryConfigID, newDiscoveryConfigID)) {
                throw new PrivilegeException(err);
            }

            SearchCriteria oldCriteria = m_siteRepository.getSearchCriteria(siteID);
            // User has to have manage site for search filter change
            if (!hasMgrSitePriv && !Objects.equals(oldCriteria, newCriteria)) {
                throw new PrivilegeException(err);
            }

            // This is refreshed before the license check, so the check counts the discovered
            // addresses rather than the targets the caller sent.
            updateDiscoveredScanTargets(site);

            String msg = checkLicense(site.getID(), site.getScanTargets(), site.getScanConfigs().iterator());
            if(msg != null) {
                throw new SiteLicenseException(msg);
            }

            //clean up discovery status when site is updated.
            m_siteRepository.setDiscoveryStatus(siteID, null);

            m_siteRepository.updateSite(site);

            postSiteEvent(NexposeDomainSiloEventAction.UPDATED, siteID);
        } else {
            throw new IllegalArgumentException("Only updates to dynamic sites is supported by the site service.");
        }
    }

    /**
     * Removes the site with the given ID. If the site is associated with an active scan, it will throw an
     * {@link ActiveScanException}
     *
     * @param siteID The ID of the site to delete
     *
     * @throws SiteServiceException The exception type thrown if the operation fails in any way.
     * @throws ActiveScanException If a scan associated with the site is in progress.
     */
    @Transactional (rollbackFor = {SiteServiceException.class, ActiveScanException.class})
    @RequiresPrivilege(GLOBAL_MANAGE_SITES)
    public void removeSite(SiteID siteID) throws SiteServiceException, ActiveScanException
    {
        // The site lock is taken before any check. The finally block releases it on every path,
        // including the early refusals for NSX (VMWARE_EPSEC) sites and for sites with an active
        // scan.
        final SiloID siloID = m_siloIDProvider.getID();
        SiteManager.lockSite(siloID, siteID);

        try {

            ScanEngine engine = getScanEngine(siteID);

            //reject delete for sites with vm engine
            if (engine != null && ScanEngineType.VMWARE_EPSEC.equals(engine.getEngineType()))
                throw new SiteServiceException("The site cannot be deleted since this is EpSec site.");

            List<BaseScan> activeScans = m_scanRepository.getActiveScans(siteID);

            if (!activeScans.isEmpty())
                throw new ActiveScanException("The site cannot be deleted since there is an active scan associated with it.");
            // Asset group IDs and user IDs are gathered while the site still exists, because the
            // post-delete task below receives them after removeSite has run.
            final Set<AssetGroupID> sitesAssetGroups = m_assetGroupService.getAssetGroupsForSite(siteID);
            final List<Integer> assetGroupIDs = new ArrayList<>(sitesAssetGroups.size());
            for (AssetGroupID assetGroupID : sitesAssetGroups)
            {
                assetGroupIDs.add(assetGroupID.getID());
            }

            final List<User> siteUsers = m_siteRepository.getUsers(siteID);
            final List<Integer> userIDs = new ArrayList<>(siteUsers.size());
            for (final User siteUser : siteUsers)
            {
                userIDs.add(siteUser.getUserID());
            }

            m_siteRepository.removeSite(siteID);
            //removing asset(s) of site may well have affected synopsis of asset groups so update those
            m_assetGroupService.updateAssetGroupSynopsis(sitesAssetGroups);

            // A SchedulerException while removing jobs becomes a SiteServiceException, which rolls
            // back the transaction.
            m_schedulerService.removeSiteJobs(siloID, siteID);
            // Clean up all the siteCleanupTasks
            m_siteRepository.removeSiteMarkedForDeletion(siteID);
            postSiteEvent(NexposeDomainSiloEventAction.DELETED, siteID);

            // Listeners and delete hooks run on the task executor rather than the caller's thread,
            // so a failure there cannot undo the delete.
            m_taskExecutor.execute(new AdminSiloTask("post site delete task", siloID, new Callable<Void>() {
                @Override
                public Void call() {
                    m_siteListener.siteDeleted(siloID, siteID, assetGroupIDs, userIDs);
                    for (ISiteDeleteHook hook : m_hookProvider.getSiteDeleteHooks())
                    {
                        hook.siteDeleted(siloID, siteID, assetGroupIDs, userIDs);
                    }
                    return null;
                }
            }));

        } catch (SiteRepositoryException|SchedulerException e) {
            throw new SiteServiceException(e);
        } finally {
            SiteManager.unlockSite(siloID, siteID);
        }
    }

    public Site getSite(ScanID scanID) throws SiteServiceException {
        Objects.requireNonNull(scanID, "The scan ID parameter cannot be null");

        UserID userID = m_userProvider.getUser().getID();
        SiteID siteID = m_siteRepository.getSiteIDForScan(scanID);

        if (siteID == null) {
            throw new SiteServiceException("The site does not exist or cannot view site for the given scan " + scanID);
        }

        // A missing site and a scan the user cannot resolve share the first message. The view
        // privilege is checked only once the site ID is known.
        if (!m_userPrivilegeRepository.hasPrivilege((Integer)userID.getID(), SITE_VIEW, PrivilegeScope.SITE, (Integer)siteID.getID())) {
            throw new PrivilegeException("The requesting user does not have access to the site");
        }
        return m_siteRepository.getSite(siteID);
    }

    public List<Site> getSite(@RequiresPrivilege(ASSET_VIEW)AssetID assetID) {
        return m_siteRepository.getSite(assetID);
    }

    public Page<BaseScan> getCompletedScans(@RequiresPrivilege(SITE_VIEW)SiteID siteID, PageCriteria pageCriteria) {
        return m_siteRepository.getCompletedScans(siteID, pageCriteria);
    }

    public Page<BaseScan> getScansForSiteID(@RequiresPrivilege(SITE_VIEW) SiteID siteID, PageCriteria pageable) {
        return m_siteRepository.getScansForSiteID(siteID,pageable);
    }

    public Set<SiteID> getSiteIDs(@RequiresPrivilege(ASSET_VIEW)Set<AssetID> assetIDSet) {
        return m_siteRepository.getSiteIDs(assetIDSet);
    }

    public SiteID getAgentSiteID() {
        return m_siteRepository.getAgentSiteID();
    }

    public Collection<Site> getSites() {
        // A single page of Integer.MAX_VALUE entries returns every site in one call.
        PageRequest pageRequest = new PageRequest(0, Integer.MAX_VALUE);
        return m_siteRepository.getSites(pageRequest).getB();
    }

    public Collection<Site> getAllSites() {
        return m_siteRepository.getSites();
    }

    public Collection<Site> getNonAgentSites() {
        return m_siteRepository.getNonAgentSites();
    }

    public Pair<Integer,Collection<Site>> getSites(Pageable pageable) throws SiteServiceException {
        return m_siteRepository.getSites(pageable);
    }

    public org.springframework.data.domain.Page<Site> getAllSites(Pageable pageable) {
        return m_siteRepository.getAllSites(Contracts.nonNullValue(pageable, "pageable"));
    }

    /*
     * Retrieves the site if the logged in user is allowed to view it.
     */
    public Site getSite(SiteID siteID) {
        Objects.requireNonNull(siteID, "The siteID parameter cannot be null");

        UserID userID = m_userProvider.getUser().getID();

        // Throws PrivilegeException, rather than returning null, for a site the user cannot view.
        if (!m_userPrivilegeRepository.getSitePrivileges(userID, siteID).canViewSite()) {
            throw new PrivilegeException("User " + userID.getID() + " does not have any privileges to site " + siteID.getID());
        }

        Site site = m_siteRepository.getSite(siteID);

        return site;
    }

    public int getSiteCount() {
        return m_siteRepository.getSiteCountByUser();
    }

    public int getSiteCount(ScanEngineType type) {
        return m_siteRepository.getSiteCount(type);
    }

    public int getSiteAssetCountByUser(SiteID siteID)
    {
        return m_siteRepository.getSiteAssetCountByUser(siteID);
    }

    public SiteSummary getSiteSummary(@RequiresPrivilege(SITE_VIEW)SiteID siteID) {
        return m_siteRepository.getSiteSummary(siteID);
    }

    public ScanEngine getScanEngine(SiteID siteID) {
        return m_scanEngineRepository.getScanEngine(siteID);
    }

    /**
     * insert site synopsis and update to new value.
     * Since this method is to update existing site, it will generate UPDATED site event at the site-level.
     *
     * @param siteIDSet The site ids to populate the snopsis for.
     */
    @Transactional (rollbackFor = SQLException.class)
    public void insertSynopsis(Set<SiteID> siteIDSet)
    {
        // A null or empty set does nothing and posts no events. A null synopsis row is inserted
        // per site before updateSynopsis fills it in.
        if (!Collections.isNullOrEmpty(siteIDSet)) {
            // insert null synopsis into table.
            siteIDSet.forEach(siteID -> m_siteRepository.insertSynopsis(siteID));
            updateSynopsis(siteIDSet);
        }
    }


    /**
     * Update site asset synopsis for a given Set of SiteIDs.
     *
     * @param siteIDs Set of site ids
     */
    public void updateSynopsis(Set<SiteID> siteIDs)
    {
        // There are up to Constants.MAX_RETRIES attempts. After an exception the loop sleeps
        // RETRY_SLEEP_TIME_MILLIS before the next attempt. A count that does not match the set
        // size retries at once, with no sleep. Only a full match updates the risk scores and ends
        // the loop.
        int lockRetry = Constants.MAX_RETRIES;
        for (int i = 0; i < lockRetry; i++)
        {
            try
            {
                final int success = m_siteRepository.updateSynopsis(siteIDs);
                // Success means the repository reported one updated row per site. For example, 3
                // sites and a count of 3 succeeds, while a count of 2 leaves the risk scores
                // untouched for that attempt.
                if (success == siteIDs.size())
                {
                    // update the risk score of sites
                    siteIDs.forEach(siteID -> m_riskService.updateSiteRisk(siteID));
                    break;
                }
            } catch (Exception e) {
                // ignore and retry
                LoggerConstants.DEFAULT_LOGGER.warn("Failed to update the sites, will retry...", e);

                try {
                    TimeUnit.MILLISECONDS.sleep(Constants.RETRY_SLEEP_TIME_MILLIS);
                } catch (InterruptedException ie) {
                }
            }
            // This is logged after every attempt that did not succeed; a successful attempt breaks
            // out before reaching it.
            LoggerConstants.DEFAULT_LOGGER.info("Retry to update site synopsis {}, {}", i, siteIDs);
        }

        // Site and tag UPDATED events are posted for every site whether or not any attempt
        // succeeded. Each site's tags are fetched as one page of up to Integer.MAX_VALUE entries.
        siteIDs.forEach(siteID -> {
            postSiteEvent(NexposeDomainSiloEventAction.UPDATED, siteID);
            m_tagService.getTagsForSite(siteID, new PageRequest(0,Integer.MAX_VALUE)).getContent()
                    .forEach(tag -> m_eventBus.post(new TagEvent(m_siloIDProvider.getID(), tag.getID(), NexposeDomainSiloEventAction.UPDATED)));
        });
    }

    /**
     * Update site organization information
     *
     * @param organization The site organization.
     */
    public SiteID updateSiteOrganization(SiteID siteID, SiteOrganization organization)
    {
        if (!m_userPrivilegeRepository.getSitePrivileges(m_userProvider.getUser().getID(), siteID).hasPrivilege(SITE_CONFIGURE_SETTINGS)) {
            throw new PrivilegeException("User " + m_userProvider.getUser().getID() + " does not have enough privileges to update organization for site " + siteID);
        }
        return m_siteRepository.updateSiteOrganization(siteID, organization);
    }

    /**
     * Update site tags
     */
    @RequiresPrivilege(GLOBAL_MANAGE_TAGS)
    public SiteID updateSiteTags(SiteID siteID, Set<TagID> siteTags) {
        /**
         * Find all the tags on this site
         */
        final Set<TagID> existingTags = m_tagService.getTagsForSite(siteID, null).getContent().stream().map(IdentifiableTag::getID).collect(Collectors.toSet());

        Set<TagID> knownTags = m_tagService.getTags().getContent().stream().map(IdentifiableTag::getID).collect(Collectors.toSet());

        //find tags that do not exist.
        final Collection<TagID> unknownTags = siteTags.stream().filter(siteTag -> !knownTags.contains(siteTag)).collect(Collectors.toSet());

        // Unknown tag IDs are rejected before any tag is removed. Every existing tag is then
        // removed before the new set is added, so tags present in both end up re-added.
        new Validation(this).property("tags").value(unknownTags).isEmpty().withMessage("site.tags.invalid",unknownTags).enforce();

        //Remove all the existing tags
        m_tagService.removeTagsFromSite(siteID,existingTags);

        //Change existing tags to new set of tags
        m_tagService.addTagsToSite(siteID,siteTags);

        return siteID;
    }

    public Page<Site> getSites(TagID tagID, PageCriteria pageable)
    {
        return m_siteRepository.getSitesByTagID(tagID, pageable);
    }

    /**
     * Gets site's discovery status.
     *
     * @param siteID  The site ID
     * @return Discovery status.
     */
    public String getDiscoveryStatus(SiteID siteID) {
        Objects.requireNonNull(siteID, "The site ID parameter cannot be null");
        return m_siteRepository.getDiscoveryStatus(siteID);
    }

    public Collection<Site> getSitesNotTaggedBy(TagID tagID) throws SiteServiceException{
        Objects.requireNonNull(tagID,"The tagID parameter cannot be null.");

        // The same single page is used, so every site without the tag comes back at once.
        PageRequest pageRequest = new PageRequest(0, Integer.MAX_VALUE);
        Pair<Integer, Collection<Site>> resultPair = m_siteRepository.getSitesNotTaggedBy(tagID,pageRequest);

        return resultPair.getB();
    }

    /*
     * Retrieves the site name of the given site
     */
    public String getSiteName(SiteID siteID) {
        Objects.requireNonNull(siteID, "The site ID parameter cannot be null");

        Site site = m_siteRepository.getSite(siteID);

        // Returns null when the site does not exist. There is no privilege check on this path.
        return (site == null) ? null : site.getName();
    }

    /*
    * Checks whether the site already exists in the repository
    */
    public boolean siteExists(SiteID siteID) {
        Objects.requireNonNull(siteID, "The site ID parameter cannot be null");

        return m_siteRepository.siteExists(siteID);
    }

    /*
    * Checks whether the site with the given name already exists in the repository
    */
    public boolean siteExists(String siteName) {
        Objects.requireNonNull(siteName, "The site name parameter cannot be null");

        return m_siteRepository.siteExists(siteName);
    }

    /*
    * Checks whether the site with the given name already exists in the repository and has a different site ID.
    */
    public boolean siteExists(SiteID siteID, String siteName) {
        Objects.requireNonNull(siteID, "The siteID parameter cannot be null");
        Objects.requireNonNull(siteName, "The siteName parameter cannot be null");

        return m_siteRepository.siteExists(siteID, siteName);
    }

    /**
     * Get id of site to which the scan is associated with.
     * @param scanID The scanID to lookup
     * @return The site ID
     */
    public SiteID getSiteID(ScanID scanID) {
        Objects.requireNonNull(scanID, "The scan ID parameter cannot be null");

        if (!m_userPrivilegeRepository.hasScanAccess(m_userProvider.getUser().getID(), Arrays.asList(scanID))) {
            throw new PrivilegeException("Unauthorized access for scan ID " + scanID);
        }

        return m_siteRepository.getSiteIDForScan(scanID);
    }

    /**
     *  The method to get site ID with the given site name.
     *
     * @param siteName site name
     * @return site id
     */
    public SiteID getSiteID(String siteName) {
        Objects.requireNonNull(siteName, "The name parameter cannot be null");

        return m_siteRepository.getSiteID(siteName);
    }

    /**
     * Queries for site assessments based on the provided parameters, if any.
     *
     * @param sort Comma delimited list of sorting parameters
     * @param sortDirection The sort direction applied to the list of sorting parameters
     * @param ids If provided, then only return site assessments matching the same site ids.
     */
    public List<SiteAssessment> getSiteAssessments(String sort, Page.SortDirection sortDirection, Integer limit, @RequiresPrivilege(SITE_VIEW)SiteID... ids)
    {
        return m_siteRepository.getSiteAssessments(sort, sortDirection, limit, ids);
    }

    /**
     * Queries for site assessment trends based on the provided parameters, if any.
     *
     * @param trendRange The time range for the resulting list of site assessment trends.
     * @param ids If provided, then only return site assessment trends matching the same site ids.
     */
    public Collection<SiteAssessmentTrend> getSiteAssessmentTrends(Duration trendRange, @RequiresPrivilege(SITE_VIEW)SiteID... ids) {
        return m_siteRepository.getSiteAssessmentTrends(trendRange, ids);
    }


    /**
     * Queries for site assessments based on the search string query provided, if any.
     *
     * @param search The search string used to query for matching sites.
     * @param page The page criteria.
     * @return The paged list of matching site assessments.
     */
    public Page<IdentifiableAssetCollection<SiteID>> searchSites(String search, PageCriteria page) {
        return m_siteRepository.searchSites(search, page);
    }

    /**
     * Returns the site assessment summary and progress comparison of a site compared to
     * a user selected basis.
     *
     * @param siteID ID of the site for which these details are to be returned
     * @param typeOfBaseLine Defines how the report base line is chosen.
     * @param baseLineDate The date specified by the user.
     *
     * @return The site comparison progress.
     */
    public AssessmentSummaryComparison getSiteAssessmentBaselineComparison(String siteID, Page.SortDirection typeOfBaseLine, Date baseLineDate, Date ignoredParam) {
        return m_siteRepository.getSiteAssessmentBaselineComparison(siteID, typeOfBaseLine, baseLineDate, ignoredParam);
    }

    /**
     * Builds one SiteDelayUpdater per existing silo and registers the hooks that add or remove
     * updaters for silos later on. A second call fails because m_dsUpdaters is already set. Any
     * failure during setup is wrapped in SiteServiceException.
     */
    public void init() throws SiteServiceException {
        if (m_dsUpdaters != null) {
            throw new IllegalStateException("Site service has already been initalized.");
        }

        try {
            m_dsUpdaters = new HashMap<>();
            // The hooks are registered before the existing silos are walked.
            registerSiteHooks();
            m_siloService.forEachSilo((ISiloIDExecutor) siloId -> m_dsUpdaters.put(siloId, new SiteDelayUpdater(siloId)));
        } catch (Exception e) {
            throw new SiteServiceException("Failed to initialize the SiteService.", e);
        }
    }

    /**
     * Handler for dynamic site updates.
     * Add a new event to corresponding site updater queue and submit task to execute.
     *
     * @param siteEvent
     */
    public void addSiteEvent(ISiteEvent siteEvent) {
        // Only events that ask for all dynamic sites to be refreshed are queued; all other events
        // are dropped here.
        if (!siteEvent.updateAllDS()) {
            return;
        }

        SiloID siloId = siteEvent.getSiloID();
        // init must have run first, since m_dsUpdaters is null until then. A silo with no
        // registered updater drops the event.
        ISiteUpdater updater = m_dsUpdaters.get(siloId);
        if (updater != null) {
            updater.addEvent(siteEvent);

            // Try to submit new updater task only there is none running.
            if (!updater.isUpdating()) {
                // While a run is in progress, no second task is submitted for that silo; the event
                // still sits in that updater's queue.
                m_cachedPool.submit(updater);
            }
        }
    }

    public Pair<Double,List<AssetAssessment>> getAssetsAssessment(SiteID siteID, double minRisk, double maxRisk, int offset, int limit)
    {
        return m_siteRepository.getAssetsAssessment(siteID, minRisk, maxRisk, offset, limit);
    }

    public Pair<Double, List<AggregateAssessment>> getSiteAggregateAssessment(SiteID siteID)
    {
        return m_siteRepository.getSiteAggregateAssessment(siteID, MAX_GROUPS);
    }

    public List<ScanConfigID> getEnabledScanConfigs(SiteID siteID)
    {
        Contracts.nonNullValue(siteID, "siteID");
        return m_siteRepository.getEnabledScanConfigs(siteID);
    }

    public List<User> getSiteUsers(SiteID site) {
        Contracts.nonNullValue(site, "The site ID parameter cannot be null");

        final UserID userID = m_userProvider.getUser().getID();

        // Listing a site's users needs canEditSite, not just view.
        if (!m_userPrivilegeRepository.getSitePrivileges(userID, site).canEditSite()) {
            throw new PrivilegeException("User " + userID.getID() + " does not have any privileges to site " + site.getID());
        }

        return m_siteRepository.getUsers(site);
    }

    public List<User> getExplicitSiteMembers(SiteID site) {
        Objects.requireNonNull(site, "The site ID parameter cannot be null");

        final UserID userID = m_userProvider.getUser().getID();
        final GlobalPrivileges globalPrivileges = m_userPrivilegeRepository.getGlobalPrivileges(userID.getID());

        if ( globalPrivileges.hasPrivilege(GLOBAL_ADD_USERS_TO_SITE) ){
            return m_siteRepository.getExplicitSiteMembers(site);
        }

        // Without GLOBAL_ADD_USERS_TO_SITE the caller gets an empty list rather than an error.
        return java.util.Collections.emptyList();
    }

    public Pair<List<IAlertSettings>, List<IAlertSettings>> getSiteAlertSettings(SiteID site)
        throws SiteRepositoryException
    {
        Objects.requireNonNull(site, "The site ID parameter cannot be null");

        final UserID userID = m_userProvider.getUser().getID();

        if (!m_userPrivilegeRepository.getSitePrivileges(userID, site).canViewSite()) {
            throw new PrivilegeException("User " + userID.getID() + " does not have any privileges to site " + site.getID());
        }

        return m_siteRepository.getSiteAlertSettings(site);
    }


    public List<IAlertSettings> getSiteAlerts(SiteID site) {
        Objects.requireNonNull(site, "The site ID parameter cannot be null");

        final UserID userID = m_userProvider.getUser().getID();

        if (!m_userPrivilegeRepository.getSitePrivileges(userID, site).canViewSite()) {
            throw new PrivilegeException("User " + userID.getID() + " does not have any privileges to site " + site.getID());
        }

        // A repository failure is logged and an empty list is returned.
        List<IAlertSettings> alerts = new ArrayList<>();
        try {
            final Pair<List<IAlertSettings>, List<IAlertSettings>> pair =  m_siteRepository.getSiteAlertSettings(site);

            alerts = pair.getA();
            alerts.addAll(pair.getB());
        } catch (SiteRepositoryException e) {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to get alerts for site", forSite(site), e);
        }

        return alerts;
    }

    /** Retrieves the alert with a given ID
     *
     * @param site identifier of site to which the alert applies
     * @param alertID the ID of the alert to retrieve.
     * @return The requested alert, or null if not accessible or found.
     */
    public IAlertSettings getAlertWithID(SiteID site, AlertID alertID)
    {
        Objects.requireNonNull(site, "The site ID parameter cannot be null");

        final UserID userID = m_userProvider.getUser().getID();

        if (!m_userPrivilegeRepository.getSitePrivileges(userID, site).canViewSite()) {
            throw new PrivilegeException("User " + userID.getID() + " does not have any privileges to site " + site.getID());
        }

        List<IAlertSettings> alerts = new ArrayList<>();
        try {
            final Pair<List<IAlertSettings>, List<IAlertSettings>> pair =  m_siteRepository.getSiteAlertSettings(site);

            alerts = pair.getA();
            alerts.addAll(pair.getB());
        } catch (SiteRepositoryException e) {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to get alerts for site", forSite(site), e);
        }
        Optional<IAlertSettings> foundAlert =
            alerts.stream()
                  .filter(iAlertSettings -> iAlertSettings.getAlertID() == alertID.getID())
                  .findFirst();
        // Returns null when no alert matches the ID.
        if (foundAlert.isPresent())
            return foundAlert.get();
        else
            return null;
    }

    public SiteOrganization getSiteOrganization(SiteID site) {
        Objects.requireNonNull(site, "Site ID cannot be null.");

        final UserID userID = m_userProvider.getUser().getID();

        if (!m_userPrivilegeRepository.getSitePrivileges(userID, site).canViewSite()) {
            throw new PrivilegeException("User " + userID.getID() + " does not have any privileges to site " + site.getID());
        }

        return m_siteRepository.getSiteOrganization(site);
    }

    public Pair<ScanTargets,ScanTargets> getScanTargets(SiteID site)
    {
        Objects.requireNonNull(site, "The site ID parameter cannot be null");

        final UserID userID = m_userProvider.getUser().getID();

        if (!m_userPrivilegeRepository.getSitePrivileges(userID, site).canViewSite()) {
            throw new PrivilegeException("User " + userID.getID() + " does not have any privileges to site " + site.getID());
        }

        return m_siteRepository.getScanTargets(site);
    }

    /**
     * Returns a default configuration of the new site.
     *
     * @return The configuration that new sites would use by default
     * @throws SiteServiceException If the default configuration cannot be built
     */
    public SiteConfig getNewSiteConfig() throws SiteServiceException {
        SiloID siloID = m_siloIDProvider.getID();

        SiteConfig defaultSiteConfig = new SiteConfig(siloID);
        BaseScanTemplate scanTemplate;
        int engineId = -1;

        try {
            scanTemplate = m_scanTemplateService.getScanTemplate(m_scanTemplateService.getDefaultScanTemplateID());

            if (scanTemplate == null) {
                throw new SiteServiceException("No default scan template found.");
            }

            EngineID engineID = m_scanEngineService.getDefaultScanEngineID();
            // engineId stays -1 when no default engine exists.
            if (engineID != null) {
                engineId = (int)engineID.getID();
            }

            //Read site admin global credentials
            List<Credential> adminCredentials = m_scanCredentialService.getAllCredentialsForSite(SiteID.NEW_ID);
            for(Credential credential: adminCredentials) {
                defaultSiteConfig.addAdminCreds(credential);
            }

        } catch (UnlicensedScanTemplateException|ScanEngineServiceException|ScanCredentialServiceException e) {
            throw new SiteServiceException("Unable to return a new site configuration.", e);
        }

        ScanConfig scanConfig = new ScanConfig(scanTemplate, engineId);
        scanConfig.setID(new ScanConfigID(siloID, -1));
        defaultSiteConfig.addScanConfig(scanConfig);

        return defaultSiteConfig;
    }

    /**
     * Returns the configuration of this site
     *
     * @param siteID The site for which the config should be retrieved
     * @return The site's configuration
     * @throws SiteServiceException If the configuration cannot be retrieved
     */
    public SiteConfig getSiteConfig(SiteID siteID) throws SiteServiceException {
        // Requires canViewSite. A null config or a repository failure becomes
        // SiteServiceException.
        Objects.requireNonNull(siteID, "The site ID parameter cannot be null");

        final UserID userID = m_userProvider.getUser().getID();
        final SitePrivileges sitePrivileges = m_userPrivilegeRepository.getSitePrivileges(userID, siteID);
        final GlobalPrivileges gsPrivilege = m_userPrivilegeRepository.getGlobalPrivileges(userID.getID());

        if (!sitePrivileges.canViewSite()) {
            throw new PrivilegeException("User " + userID.getID() + " does not have any privileges to site " + siteID.getID());
        }

        SiteConfig config;
        try
        {
            config = m_siteRepository.getSiteConfig(siteID);
            if(config == null) {
                throw new SiteServiceException("The config returned for the site: " + siteID + " was null");
            }
        } catch (SiteRepositoryException e) {
            throw new SiteServiceException("Unable to retrieve site "+siteID+".", e);
        }

        // The caller gets a redacted config: web configs are removed without
        // SITE_CONFIGURE_SCAN_CREDENTIALS, and users are removed without GLOBAL_ADD_USERS_TO_SITE.
        if (!sitePrivileges.hasPrivilege(Privilege.SITE_CONFIGURE_SCAN_CREDENTIALS) )
            config.clearWebConfigs();

        if (!gsPrivilege.hasPrivilege(GLOBAL_ADD_USERS_TO_SITE))
            config.setUsers(new ArrayList<>());

        return config;
    }

    public SiteConfig getSiteConfigWithoutCredentialDecryption(SiteID siteID) throws SiteServiceException {
        Objects.requireNonNull(siteID, "The site ID parameter cannot be null");

        final UserID userID = m_userProvider.getUser().getID();
        final SitePrivileges sitePrivileges = m_userPrivilegeRepository.getSitePrivileges(userID, siteID);
        final GlobalPrivileges gsPrivilege = m_userPrivilegeRepository.getGlobalPrivileges(userID.getID());

        if (!sitePrivileges.canViewSite()) {
            throw new PrivilegeException("User " + userID.getID() + " does not have any privileges to site " + siteID.getID());
        }

        SiteConfig config;
        try
        {
            config = m_siteRepository.getSiteConfigWithoutCredentialDecryption(siteID);
            if(config == null) {
                throw new SiteServiceException("The config returned for the site: " + siteID + " was null");
            }
        } catch (SiteRepositoryException e) {
            throw new SiteServiceException("Unable to retrieve site "+siteID+".", e);
        }

        if (!sitePrivileges.hasPrivilege(Privilege.SITE_CONFIGURE_SCAN_CREDENTIALS)) {
            config.clearWebConfigs();
        }

        if (!gsPrivilege.hasPrivilege(GLOBAL_ADD_USERS_TO_SITE)) {
            config.setUsers(new ArrayList<>());
        }

        return config;
    }

    public List<WebAppAuthInfo> getWebAppConfigs(SiteID siteID)
            throws SiteRepositoryException {
        Objects.requireNonNull(siteID, "The site ID parameter cannot be null");
        return m_siteRepository.getWebAppConfigs(siteID);
    }

    /**
     * Determines whether the specified site corresponds to inventory assets which have been
     * collected from VMware NSX.
     */
    public boolean isNsxSite(SiteID siteID)
    {
        Objects.requireNonNull(siteID, "The siteID parameter cannot be null.");
        ScanEngine engine = getScanEngine(siteID);
        return engine != null && ScanEngineType.VMWARE_EPSEC.equals(engine.getEngineType());
    }

    /**
     * Determines if any set of assets using the provided hostNames and ipRanges would exceed the license count if added to the site with the provided siteID.
     *
     * @param siloID id of the silo to which the hosts and ranges could apply
     * @param siteID id of the site to which the hosts and ranges could apply
     * @param hostNames hostnames to check
     * @param ipRanges ipRanges to check
     * @return  true if the combination of siloID, siteID, hostnames and ihpRanges would exceed the license count for the site.
     */
    public boolean willAssetsExceedLicenseCount(SiloID siloID, SiteID siteID, List<String> hostNames, List<AddressRange<IPAddress>> ipRanges)
    {
        // The arrays are sized exactly, so toArray fills them in place; an empty list gives a
        // zero-length array.
        String[] hostArray = new String[hostNames.size()];
        if (hostNames.size()>0)
            hostNames.toArray(hostArray);

        AddressRange<IPAddress>[] rangeArray = new AddressRange[ipRanges.size()];
        if (ipRanges.size()>0)
            ipRanges.toArray(rangeArray);

        // permitSiloSiteManagement reports whether the assets are allowed, so the result is
        // negated. Hosted and discovery-only are both passed as false here.
        return !ms_licManager.permitSiloSiteManagement(siloID, (int) siteID.getID(), hostArray, rangeArray, false, false);
    }

    /**
     * @param siteID site id
     * @param configID the config ID which is selected by client
     * @return DiscoveryConfig data for the given config id
     */
    public DiscoveryConfig getDiscoveryConfig(SiteID siteID, ConfigID configID) throws DiscoveryConfigServiceException {
        Objects.requireNonNull(siteID, "Site ID cannot be null.");
        Objects.requireNonNull(configID, "Config ID cannot be null.");

        // A new site has nothing site-scoped to check, so only existing sites require canEditSite.
        if(!SiteID.isNew((int)siteID.getID())){
            // Service level enforcement of user site check for existing sites for when invoked
            // through direct api calls.
            UserID userID = m_userProvider.getUser().getID();
            String err = "User "+userID.getID()+" has insufficient privileges to site "+siteID.getID();

            if(!m_userPrivilegeRepository.getSitePrivileges(userID, siteID).canEditSite()){
                throw new PrivilegeException(err);
            }
        }

        final DiscoveryConfig discoveryConfig = m_discoveryConfigRepository.getDiscoveryConfig(configID);
        // An unknown config ID returns null without any license check.
        if (discoveryConfig != null && !DiscoveryConfigService.isLicensed(discoveryConfig.getType())) {
            throw new DiscoveryConfigServiceException("The discovery configuration " + discoveryConfig.getType() + " is not supported");
        }
        return discoveryConfig;
    }

    /**
     * Gets all sites where the asset resides.
     * @param assetID Identifier of asset within sites
     * @return The matching asset collections.
     */
    public List<Site> getAllAssetSites(@RequiresPrivilege(ASSET_VIEW) AssetID assetID) {
        return m_siteRepository.getAllAssetSites(assetID, false);
    }

    /**
     * Gets all viewable sites where the asset resides.
     * @param assetID Identifier of asset within sites
     * @return The matching asset collections.
     */
    public List<Site> getAllViewableAssetSites(@RequiresPrivilege(ASSET_VIEW) AssetID assetID) {
        return m_siteRepository.getAllAssetSites(assetID, true);
    }

    /**
     * Removes the site alert with the specified ID.
     * @param alertID id of the alert to remove.
     */
    public void removeSiteAlert(@RequiresPrivilege(SITE_CONFIGURE_SCAN_ALERTS) SiteID siteID, int alertID)
    {
        Objects.requireNonNull(siteID, "The site id paramerter cannot be null.");
        Objects.requireNonNull(alertID, "The alert id parameter cannot be null.");

        m_siteRepository.removeSiteAlert(siteID, alertID);
    }

    public void updateSiteAlert(@RequiresPrivilege(SITE_CONFIGURE_SCAN_ALERTS) SiteID siteID, IAlertSettings alertSettings)
    {
        nonNullValue(siteID, "The site ID parameter cannot be null.");
        nonNullValue(alertSettings, "The alertD parameter cannot be null.");

        m_siteRepository.updateSiteAlert(siteID, alertSettings);
    }

    /*
     * Update existing site alerts for a new set, deleting some and/or adding some
     */
    public SiteID updateAlerts(@RequiresPrivilege(SITE_CONFIGURE_SCAN_ALERTS) SiteID siteID, List<IAlertSettings> updateAlerts) {
        nonNullValue(siteID, "The site ID parameter cannot be null");
        nonNullValue(updateAlerts, "The alert parameter cannot be null");

        // getSiteAlerts also requires canViewSite on the site.
        List<IAlertSettings> existingAlerts = getSiteAlerts(siteID);

        // Just remove them all and re-add.
        for (IAlertSettings settings : existingAlerts) {
            m_siteRepository.removeSiteAlert(siteID, settings.getAlertID());
        }
        for (IAlertSettings settings : updateAlerts) {
            m_siteRepository.newSiteAlerter((int)siteID.getID(), settings, settings.isEnabled());
        }
        return siteID;
    }

    public int createSiteAlert(@RequiresPrivilege(SITE_CONFIGURE_SCAN_ALERTS) SiteID siteID, IAlertSettings alertSettings)
    {
        nonNullValue(siteID, "The site ID parameter cannot be null.");
        nonNullValue(alertSettings, "The alertD parameter cannot be null.");

        return m_siteRepository.newSiteAlerter((int)siteID.getID(), alertSettings, alertSettings.isEnabled());
    }

    @RequiresPrivilege(GLOBAL_MANAGE_SITES)
    public List<SiteID> getSiteIDs() {
        return m_siteRepository.getSiteIDs();
    }

    public Set<AssetID> getAssetIDs(Collection<SiteID> siteIDs)
    {
        return m_siteRepository.getAssetIDs(siteIDs);
    }

    public Integration importAsset(@RequiresPrivilege(Privilege.SITE_SCAN) SiteID siteID, Asset asset, Instant crawlTime, String sourceURI)
    throws IntegrationException
    {
        final Integration i = m_assetImportService.importAsset(siteID, asset, crawlTime, sourceURI);
        // After the import, the site synopsis is refreshed and asset groups receive an ASSET
        // event.
        updateSynopsis(Sets.newHashSet(siteID));
        m_assetGroupUpdateManager.addAssetGroupEvent(new StaticAssetCollectionEvent(m_siloIDProvider.getID(), AssetCollectionEventType.ASSET));
        return i;
    }

    /**
     * Add/Update/Remove included scan targets and excluded scan targets for static site and dynamic site after discovery.
     *
     * @param siteID site ID
     * @param includedTargets included non-empty scan targets
     * @throws SiteServiceException
     */
    @Transactional(rollbackFor=SiteServiceException.class)
    public void updateScanTargets(@RequiresPrivilege(SITE_CONFIGURE_TARGETS) SiteID siteID, ScanTargets includedTargets, ScanTargets excludedTargets)
            throws SiteServiceException {
        // No overlap validation runs on this path. Included targets, then excluded targets, are
        // replaced inside one transaction.
        final SiteConfig current = getCurrentConfig(siteID);
        addTargetsToSite(siteID, includedTargets, current);
        addExclusionsToSite(siteID, excludedTargets, current);
    }

    /**
     * The method to update included scan targets for static site.
     *
     * @param siteID site ID
     * @param includedTargets included non-empty scan targets
     * @return SiteID The site ID
     * @throws SiteServiceException
     */
    @Transactional(rollbackFor=SiteServiceException.class)
    public SiteID updateIncludedScanTargets(@RequiresPrivilege(SITE_CONFIGURE_TARGETS) SiteID siteID, ScanTargets includedTargets)
            throws SiteServiceException {

        // getB() here and getA() in updateExcludedScanTargets show the pair holds included targets
        // first and excluded second. getScanTargets also requires canViewSite. Overlap means equal
        // entries: a new range identical to a stored exclusion is refused, but one that merely
        // shares addresses with it passes.
        Collection<AddressRange> rangesOverlap = CollectionUtils.intersection(getScanTargets(siteID).getB().addressRanges(), includedTargets.addressRanges());
        Collection<DNSName> hostsOverlap = CollectionUtils.intersection(getScanTargets(siteID).getB().namedHosts(), includedTargets.namedHosts());
        new Validation(this)
                .property("address")
                .value(rangesOverlap)
                .isEmpty()
                .withMessage("site.included.targets.overlap",rangesOverlap)
                .and()
                .value(hostsOverlap)
                .isEmpty()
                .withMessage("site.included.targets.overlap", hostsOverlap)
                .enforce();

        final SiteConfig current = getCurrentConfig(siteID);
        addTargetsToSite(siteID, includedTargets, current);

        return siteID;
   }

    /**
     * The method to update excluded scan targets for static site.
     *
     * @param siteID site ID
     * @param excludedTargets Excluded non-empty scan targets
     * @return SiteID The site ID
     * @throws SiteServiceException
     */
    @Transactional(rollbackFor=SiteServiceException.class)
    public SiteID updateExcludedScanTargets(@RequiresPrivilege(SITE_CONFIGURE_TARGETS) SiteID siteID, ScanTargets excludedTargets)
            throws SiteServiceException {

        // This mirrors the rule for included targets: new exclusions may not equal any stored
        // included range or named host.
        Collection<AddressRange> rangesOverlap = CollectionUtils.intersection(getScanTargets(siteID).getA().addressRanges(), excludedTargets.addressRanges());
        Collection<DNSName> hostsOverlap = CollectionUtils.intersection(getScanTargets(siteID).getA().namedHosts(), excludedTargets.namedHosts());

        new Validation(this)
                .property("address")
                .value(rangesOverlap).
                isEmpty()
                .withMessage("site.excluded.targets.overlap", rangesOverlap)
                .and()
                .value(hostsOverlap)
                .isEmpty()
                .withMessage("site.excluded.targets.overlap", hostsOverlap)
                .enforce();

        final SiteConfig current = getCurrentConfig(siteID);
        addExclusionsToSite(siteID, excludedTargets, current);

        return siteID;
    }

    public SiteID updateSiteScanSchedules(SiteID siteID, String scheduleName, Schedule schedule)
            throws SchedulerException {
        if (!m_userPrivilegeRepository.getSitePrivileges(m_userProvider.getUser().getID(), siteID).canScheduleScans()) {
            throw new PrivilegeException("User " + m_userProvider.getUser().getID() + " does not have enough " +
                    "privileges to update schedules for site " + siteID);
        }
        // Existing schedules are removed before the new one is created, both in the current silo.
        m_schedulerService.removeSiteSchedules(siteID, m_siloIDProvider.getID());
        m_schedulerService.createSiteScanSchedules(siteID, scheduleName, schedule, m_siloIDProvider.getID());
        return siteID;
    }

    public SiteID updateSiteBlackouts(SiteID siteID, Blackout blackout)
            throws SchedulerException, SiteRepositoryException {
        // Blackouts need the same canScheduleScans privilege as schedules.
        if (m_userPrivilegeRepository.getSitePrivileges(m_userProvider.getUser().getID(), siteID).canScheduleScans()) {
            return m_schedulerService.createSiteBlackouts(siteID, blackout, m_siloIDProvider.getID());
        } else {
            throw new PrivilegeException("User " + m_userProvider.getUser().getID() + " does not have enough " +
                    "privileges to update blackouts for site " + siteID);
        }
    }

    public SiteID updateScanConfig(SiteID siteID, ScanConfig config) {
        if (m_userPrivilegeRepository.getSitePrivileges(m_userProvider.getUser().getID(), siteID).canEditScanTemplate()) {
            return m_siteRepository.updateScanConfig(siteID, config);
        } else {
            throw new PrivilegeException("User " + m_userProvider.getUser().getID() + " does not have enough " +
                    "privileges to update template for site " + siteID);
        }
    }

    /**
     * Removes the scheduled details for all scans
     * @param siteID the site identifier for the site for which scan details are removed
     */
    public void removeScheduledScanDetails(SiteID siteID) {
        m_siteRepository.removeScheduledScanDetails(siteID);
    }

    /**
     * Imports assets into a site. This constitutes the import of asset information from a third party then being associated with a site
     *
     * @param siteID The site to assign imported assets
     * @param assets The assets to import
     * @param context Contains information about the environment in which the asset import will occur.
     * @return A list of the integrations of the imported assets
     */
    public List<Integration> importAssets(@RequiresPrivilege(Privilege.SITE_SCAN) SiteID siteID, Collection<Ingestable<Asset>> assets, AssetCollectorContext context)
    {
        long start = System.currentTimeMillis();
        final SiloID siloID = m_siloIDProvider.getID();
        LoggerConstants.DEFAULT_LOGGER.info(format("Importing {} assets.", forSilo(siloID), forSite(siteID)), assets.size());
        List<Integration> integrations = m_assetImportService.importAssets(siteID, assets, context);
        // The failed count is the difference; for example, 100 submitted and 97 integrations logs
        // 97 imported and 3 failed.
        LoggerConstants.DEFAULT_LOGGER.info(format("Successfully imported {} assets. {} assets failed to import.", forSilo(siloID), forSite(siteID), withTime(start)), integrations.size(), assets.size() - integrations.size());
        updateSynopsis(Sets.newHashSet(siteID));
        m_assetGroupUpdateManager.addAssetGroupEvent(new StaticAssetCollectionEvent(m_siloIDProvider.getID(), AssetCollectionEventType.ASSET));
        return integrations;
    }

    /**
     * Returns all sites in which the given assets are involved.
     *
     * @param assetIDs The assets to check
     *
     * @return A map of asset IDs to a list of sites that the asset appears in.
     */
    public Multimap<AssetID, com.belbeno.nex.nsc.site.Site> getSites(Collection<AssetID> assetIDs) {
        return m_nexSiteRepository.getSites(assetIDs);
    }

    public Collection<com.belbeno.nex.nsc.site.Site> getAssetSites(AssetID assetID) {
        return m_nexSiteRepository.getAssetSites(assetID);
    }

    /**
     * Updates the web credentials for the given site.
     * @param siteID The site ID
     * @param credentials The credentials to update, cannot be encrypted
     * @return SiteID The site ID
     * @throws SiteRepositoryException
     *
     * @throws WebAppAuthInfoRepositoryException
     */
    @RequiresPrivilege(GLOBAL_MANAGE_SITES)
    public SiteID updateWebCredentials(SiteID siteID, List<WebAppAuthInfo> credentials)
            throws SiteRepositoryException, WebAppAuthInfoRepositoryException {
        return m_siteRepository.updateWebCredentials(siteID, credentials);
    }

    /**
     * Validates included and excluded hosts in scheduled scan
     * @param schedule The repeater for the schedule
     * @param messages Messages to return with errors, if any
     */
    public void validateScheduleHosts(SiteID siteID, ScanRepeater schedule, ArrayList<String> messages)
            throws SiteServiceException {
        SiteConfig config = getSiteConfig(siteID);
        ScanTargets knownIncludedScanTargets = config.getIncludedScanTargets();
        ScanTargets knownExcludedScanTargets = config.getExcludedScanTargets();
        // Names are resolved because the schedule refers to asset groups by name.
        List<String> knownIncludedGroupNames = knownIncludedScanTargets.assetGroupIDs().stream().
                map(t -> m_assetGroupService.getAssetGroup(t, false).getName()).collect(Collectors.toList());
        List<String> knownExcludedGroupNames = knownExcludedScanTargets.assetGroupIDs().stream().
                map(t -> m_assetGroupService.getAssetGroup(t, false).getName()).collect(Collectors.toList());

        ScanTargets includedTargets = new ScanTargets(schedule.getHosts());
        ScanTargets excludedTargets = new ScanTargets(schedule.getExcludedTargets());
        List<String> includedGroups = new ArrayList<>(schedule.getIncludedAssetGroups());
        List<String> excludedGroups = new ArrayList<>(schedule.getExcludedAssetGroups());
        // Site-level exclusions apply to every schedule, so they join the schedule's own
        // exclusions before any check runs.
        excludedTargets.addAll(knownExcludedScanTargets); //also excluded from all free-add targets
        excludedGroups.addAll(knownExcludedGroupNames);

        // With nothing included, the only message added is the empty-targets one, and the
        // remaining checks are skipped.
        if (includedTargets.isEmpty() && includedGroups.isEmpty()) {
            messages.add("site.schedule.invalid.targets.empty");
            return;
        }

        // Check whether included targets are specified but excluded scan targets are be the same.
        // The format of included / excluded asset lists/groups/etc. could be any hosts name, address, range. Also, it could have
        // overlapping IP space. So the logic here does not check for duplicates between include/exclude lists but checks if at
        // least some host is included.
        if (includedGroups.isEmpty() && isNoTargets(includedTargets, excludedTargets) && isNoNamedHosts(includedTargets, excludedTargets)) {
            messages.add("site.schedule.invalid.targets.exclusion.error");
        }

        // Check whether included groups is specified but excluded groups scan targets are be the same.
        if (includedTargets.isEmpty() && isNoTargets(includedGroups, excludedGroups)) {
            messages.add("site.schedule.invalid.targets.exclusion.error");
        }

        // Check whether included groups is specified but excluded groups scan targets are be the same.
        if (!includedGroups.isEmpty() && ListUtils.isEqualList(knownIncludedGroupNames, excludedGroups)) {
            messages.add("site.schedule.invalid.groups.included_and_excluded");
        }

        //compare pare site and schedule include/exclude targets.
        if (!knownIncludedScanTargets.isSubset(includedTargets, new ArrayList<>())) {
            messages.add("site.schedule.invalid.targets.override");
        }

        //compare asset groups
        if (!includedGroups.isEmpty() && !knownIncludedGroupNames.containsAll(includedGroups)) {
            messages.add("site.schedule.invalid.targets.override");
        }
    }

    // Check whether IP lists have identical intervals/ranges. Check whether included ip/range targets are identical with excluded targets.
    // This check is to prevent excluding all the included targets.
    private boolean isNoTargets(ScanTargets includedTargets, ScanTargets excludedTargets) {
        return AddressRange.consolidateRanges(includedTargets.addressRanges(), excludedTargets.addressRanges()).isEmpty();
    }

    // check whether the lists have identical included/excluded asset group names.
    // Consider of case of include: asset1, asset2 (site), exclude asset2 (schedule). It should be allowed.
    private boolean isNoTargets(List<String> included, List<String> excluded) {
        // removeAll drops every copy of an entry. For example, included [a2, a2] with excluded
        // [a2] leaves nothing, which counts as no targets.
        final List<String> included2 = new ArrayList<>();
        included2.addAll(included); // make a copy of passed in
        included2.removeAll(excluded);
        return included2.isEmpty();
    }

    // check whether all included named hosts are excluded.
    private boolean isNoNamedHosts(ScanTargets includedTargets, ScanTargets excludedTargets) {
        // The list is copied so the removal does not change the list returned by namedHosts().
        final List<DNSName> includedHosts = new ArrayList<>(includedTargets.namedHosts());
        includedHosts.removeAll(excludedTargets.namedHosts());
        return includedHosts.isEmpty();
    }

    /**
     *
     * @param siteID The site ID
     * @param credentials Credentials to update for site, should be listed in priority order
     * @return SiteID
     * @throws NoSuchCredentialException
     * @throws ScanCredentialRepositoryException
     * @throws CredentialValidationException
     */
    @RequiresPrivilege(GLOBAL_MANAGE_SITES)
    public SiteID updateSiteCredentials(SiteID siteID, List<Credential> credentials)
            throws NoSuchCredentialException, ScanCredentialRepositoryException, CredentialValidationException {
        return m_siteRepository.updateSiteCredentials(siteID, credentials);
    }

    /**
     * Keeps m_dsUpdaters in step with silos created or deleted after init. If an updater cannot be
     * built for a new silo, the failure is only logged, and addSiteEvent then drops that silo's
     * events.
     */
    private void registerSiteHooks() {
        //postSave hook for creating dynamic site updater.
		com.belbeno.nexpose.tenant.SiloService.addSiloPostSaveHook(siloId -> {
            try {
                m_dsUpdaters.put(siloId, new SiteDelayUpdater(siloId));
            } catch (Exception e) {
                DEFAULT_LOGGER.warn(format("Unable to register site updater for silo.", forSilo(siloId)), e);
            }
        });

        // postDelete hook for removing the site updater for a deleted silo.
        com.belbeno.nexpose.tenant.SiloService.addSiloPostDeleteHook(siloId -> m_dsUpdaters.remove(siloId));
    }

    /**
     * Checks any aws authorized scan engine has a proper aws discovery connection.
     * @param site The site configuration
     * @throws SiteServiceException if any problem occurs
     */
    private void checkInvalidAWSEngineConfigurations(SiteConfig site)
            throws SiteServiceException {
        Objects.requireNonNull(site, "The site config parameter cannot be null.");

        // Only configs whose engine is AWS_RESTRICTED need an AWS discovery connection. A null
        // scan config or an unknown engine counts as not AWS.
        if (isAWSAuthorizedEngine(site.getScanConfig()) && !isValidAWSConfiguration(site)) {
            throw new SiteServiceException("AWS authorized scan engines must be associated to an appropriate AWS discovery connection");
        }

    }

    /**
     * Rejects site configurations whose schedules use an invalid time zone.
     * @param site The site configuration
     * @throws SiteServiceException if any problem occurs
     */
    private void checkInvalidScheduleTimezone(SiteConfig site)
            throws SiteServiceException {
        Objects.requireNonNull(site, "The site config parameter cannot be null.");
        // A schedule without repeaters skips the time zone check.
        if (site.getScanConfig().schedule().firstRepeater() != null && !m_schedulerService.validTimezone(site.getScanConfig().schedule().getRepeaters())) {
            throw new SiteServiceException("Timezone is not a valid timezone");
        }
    }

    /**
     * Tests whether the site's configuration is a valid AWS site.
     * (It should have a discovery connection with type {@link DiscoveryType#AWS}.
     * @param site The site configuration
     * @return true if the site has an AWS discovery connection
     */
    private boolean isValidAWSConfiguration(SiteConfig site) {
        boolean isValidAWSConfiguration = false;
        final DiscoveryConfig discoveryConfig = site.getDiscoveryConfig();
        if (discoveryConfig != null && DiscoveryType.AWS.equals(discoveryConfig.getType())) {
            isValidAWSConfiguration = true;
        }
        return isValidAWSConfiguration;
    }

    private void logInvalidAssets(String name, List<DiscoveryAsset> invalidAssets) {
        // Nothing is logged for an empty list. A failure while logging the details is logged at
        // info and never propagates.
        if (invalidAssets.isEmpty()) {
            return;
        }

        DEFAULT_LOGGER.debug("Not all discovered assets could be added to site {}.", name);
        try {
            for (DiscoveryAsset asset : invalidAssets) {
                DEFAULT_LOGGER.debug("Invalid Discovered asset: {}-{}-{}", asset.getDiscoveryAssetID(), asset.getIPAddress(), asset.getName());
            }
        } catch (Exception e) {
            DEFAULT_LOGGER.info("Failed to log invalid assets details for site {}.", name, e);
        }
    }

    /**
     * Validates the site configuration.
     * @param site The site configuration
     * @param currentSite The current site configuration
     * @throws SiteServiceException if any problem occurs
     */
    private void checkInvalidConfigurations(SiteConfig site, SiteConfig currentSite) throws SiteServiceException {
        // Change types are computed once against the current config (null for a new site) and
        // drive both the privilege and license checks. Schedule, AWS and time zone checks follow,
        // then the dynamic-site rules, and last the rules that apply only to saved sites.
        final List<SiteConfig.ChangeType> changes = site.getChangeTypes(currentSite);
        checkPermissionsRestrictedChanges(site, currentSite, changes);
        checkLicenseRestrictedChanges(site, changes);

        checkSchedules(site);
        checkInvalidAWSEngineConfigurations(site);
        checkInvalidScheduleTimezone(site);

        if (site.isDynamic() && (!site.getIncludedScanTargets().assetGroupIDs().isEmpty() || !site.getExcludedScanTargets().assetGroupIDs().isEmpty())) {
            throw new SiteServiceException("Cannot include/exclude asset groups as scan targets for dynamic site.");
        }

        if (site.isDynamic() && site.isAutoEngineSelectionEnabled()) {
            throw new SiteServiceException("Cannot select auto engine selection for dynamic site.");
        }

        // This stays false for a new site, where there is no old schedule to compare against.
        boolean scheduledScanRunningOrPaused = false;
        if (currentSite != null) {
            scheduledScanRunningOrPaused = isChangedScheduledScanActive(site, currentSite);
        }

        // For a saved site, template, target or changed-schedule edits are refused while the last
        // ad-hoc, automated or scheduled scan is running or paused. They are also refused while
        // any scan of a changed schedule is. The site-type rule below reads currentSite, so a
        // saved site must arrive with its stored config.
        if (!SiteID.isNew((int)site.getSiteID().getID())) {//if this is a new site, can't be running anything yet
            // The following 4 conditions are only allowed if the last {adhoc|automated|scheduled} scan on the site has finished if one exists
            if (changes.contains(SiteConfig.ChangeType.CHANGED_SCANTEMPLATE) || changes.contains(SiteConfig.ChangeType.CHANGED_DEVICES) || scheduledScanRunningOrPaused) {
                final ScanID lastAdhocScanID = m_scanRepository.getLastScanID(ScanType.SCAN_TYPE_ADHOC, site.getSiteID());
                if (lastAdhocScanID != null && (m_scanRepository.isScanPaused(lastAdhocScanID) || m_scanRepository.isScanRunning(lastAdhocScanID))) {
                    throw new SiteServiceException("Cannot change the scan template, scan targets or scan schedule while the site has an ad-hoc scan that is running or paused.");
                }

                final ScanID lastAutomatedScanID = m_scanRepository.getLastScanID(ScanType.SCAN_TYPE_AUTOMATED, site.getSiteID());
                if (lastAutomatedScanID != null && (m_scanRepository.isScanPaused(lastAutomatedScanID) || m_scanRepository.isScanRunning(lastAutomatedScanID))) {
                    throw new SiteServiceException("Cannot change the scan template, scan targets or scan schedule while the site has an automated scan that is running or paused.");
                }

                final ScanID lastScheduledScanID = m_scanRepository.getLastScanID(ScanType.SCAN_TYPE_SCHEDULED, site.getSiteID());
                if (lastScheduledScanID != null && (m_scanRepository.isScanPaused(lastScheduledScanID) || m_scanRepository.isScanRunning(lastScheduledScanID))) {
                    throw new SiteServiceException("Cannot change the scan template, scan targets or scan schedule while the site has a scheduled scan that is running or paused.");
                }

                // If this is a scheduled scan that has already started but not finished
                // then return an error as well. This situation can arise quite easily, e.g.
                // by modifying the time some scans after they have started.
                if (scheduledScanRunningOrPaused) {
                    throw new SiteServiceException("Cannot change the scan template, scan targets or scan schedule " +
                            "while the site has a scheduled scan that is running or paused.");
                }
            }

            // Cannot modify the scan targets or scan template of NSX site.
            if (isNsxSite(site.getSiteID())) {
                if (changes.contains(SiteConfig.ChangeType.CHANGED_DEVICES)) {
                    throw new SiteServiceException("Cannot modify the scan targets for NSX site.");
                }

                if (changes.contains(SiteConfig.ChangeType.CHANGED_SCANTEMPLATE)) {
                    throw new SiteServiceException("Cannot modify the scan template for NSX site.");
                }
            }

            // Cannot convert site type from dynamic to static and vice versa
            final boolean hasOldDiscoveryConfig = currentSite.getDiscoveryConfig() != null;
            final boolean hasNewDiscoveryConfig = site.getDiscoveryConfig() != null;
            if (currentSite.isDynamic() != site.isDynamic() || hasOldDiscoveryConfig != hasNewDiscoveryConfig) {
                throw new SiteServiceCodedException("Cannot convert the Site from dynamic to static or static to dynamic", SiteServiceCodedException.ErrorCode.SITE_TYPE_CONVERSION);
            }

        }
    }

    /** Checks that the schedules contained in the site do not clash with any others in the silo or blackouts.
     * @param site The site configuration based on which we are checking schedules
     * @throws SiteServiceException in case of problems
     */
    private void checkSchedules(SiteConfig site) throws SiteServiceException {
        try {
            final SiteID siteID = site.getSiteID();


            // Clash and name checks apply only when the schedule has at least one repeater, and
            // blackouts are treated the same way. Scheduler failures map to SCHEDULE_TIME_CLASH.
            if (site.getScanConfig().schedule().firstRepeater() != null) {
                m_schedulerService.throwIfSchedulesClash(site.getScanConfig().schedule(), siteID);
                m_schedulerService.validateScheduleNames(site.getScanConfig().schedule());
            }

            if (site.getScanConfig().getBlackout().firstRepeater()  != null) {
                m_schedulerService.throwIfBlackoutsClash(site.getScanConfig().getBlackout(), m_siloIDProvider.getID(), siteID);
            }

        } catch (SchedulerException e) {
            throw new SiteServiceCodedException(SiteServiceCodedException.ErrorCode.SCHEDULE_TIME_CLASH, e);
        }
    }

    /**
     * If any of the scans of the schedules that changed between the two configurations are running or paused,
     * then return true.
     *
     * @param siteConfig site configuration
     * @param existingSiteConfig old site configuration
     * @return true if any scan of a changed schedule of the site is running or paused.
     */
    private boolean isChangedScheduledScanActive(SiteConfig siteConfig, SiteConfig existingSiteConfig) {
        Contracts.nonNullValue(siteConfig, "siteConfig cannot be null");
        Contracts.nonNullValue(existingSiteConfig, "oldSiteConfig cannot be null");
        final SiloID siloID = m_siloIDProvider.getID();
        final ArrayList<ScanID> scanIDs = m_schedulerService.scanIDsForChangedSchedules(siteConfig.getScanConfig().schedule(),
                existingSiteConfig.getScanConfig().schedule(),
                siloID,
                siteConfig.getSiteID());

        boolean active = false;

        // There is no early exit. The result is true if any scan of a changed schedule is paused
        // or running, and an empty list yields false.
        for (ScanID scanID: scanIDs ){
            if (m_scanRepository.isScanPaused(scanID) || m_scanRepository.isScanRunning(scanID)) {
                active = true;
            }
        }
        return active;
    }

    /**
     *
     * @param site site configuration
     * @param currentSite current site configuration
     * @param changes change types
     * @throws PrivilegeException
     */
    private void checkPermissionsRestrictedChanges(SiteConfig site, SiteConfig currentSite, List<SiteConfig.ChangeType> changes) {
        Objects.requireNonNull(site,"The site parameter cannot be null.");

        // A null site ID is treated as a new site. A new site has no site-scoped grants yet, so
        // its privileges come from the user-level lookup.
        final SiteID siteID = site.getSiteID() == null ? SiteID.NEW_ID : site.getSiteID();
        final UserID userID = m_userProvider.getUser().getID();

        GlobalPrivileges gsPrivileges = m_userPrivilegeRepository.getGlobalPrivileges(userID.getID());
        SitePrivileges sitePrivileges = null;

        if (SiteID.isNew(siteID.getID())) {
            sitePrivileges = m_userPrivilegeRepository.getSitePrivileges(userID.getID());
        } else {
            sitePrivileges = m_userPrivilegeRepository.getSitePrivileges(userID, siteID);
        }

        if (!sitePrivileges.canViewSite()) {
            throw new PrivilegeException("User " + userID.getID() + " does not have any privileges to site " + siteID.getID());
        }

        final String err = "User " + userID.getID() + " does not have sufficient privileges to edit site " + siteID.getID();

        // Each detected change needs its own privilege, and the first one missing throws. Change
        // types without a case here need nothing beyond viewing the site.
        for (SiteConfig.ChangeType changeType : changes) {
            switch (changeType) {
                case CHANGED_NAME:
                    if (!gsPrivileges.hasPrivilege(GLOBAL_MANAGE_SITES))  throw new PrivilegeException(err);
                    continue;
                case CHANGED_DESC:
                case CHANGED_RISKFACTOR:
                case CHANGED_SITE_ORG:
                    if (!sitePrivileges.hasPrivilege(SITE_CONFIGURE_SETTINGS)) throw new PrivilegeException(err);
                    continue;
                case CHANGED_ALERTS:
                    if (!sitePrivileges.hasPrivilege(SITE_CONFIGURE_SCAN_ALERTS)) throw new PrivilegeException(err);
                    continue;
                case CHANGED_CREDS:
                case CHANGED_WEBCONFIGS:
                    if (!sitePrivileges.hasPrivilege(SITE_CONFIGURE_SCAN_CREDENTIALS)) throw new PrivilegeException(err);
                    continue;
                case CHANGED_DEVICES:
                    // dynamic site supports configuration of included and excluded scan targets for targetsOverride
                    if (site.isDynamic()) {
                        continue;
                    }
                    if (!sitePrivileges.hasPrivilege(SITE_CONFIGURE_TARGETS)) throw new PrivilegeException(err);
                    continue;
                case CHANGED_ASSET_GROUPS:
                    // On a static site, asset group changes need admin or SITE_CONFIGURE_TARGETS;
                    // dynamic sites skip that test. In every case, each newly added group must be
                    // one the user can access.
                    if (!site.isDynamic() && !m_userProvider.getUser().isAdmin()
                            && !sitePrivileges.hasPrivilege(SITE_CONFIGURE_TARGETS)) throw new PrivilegeException(err);
                    validateAssetGroups(site, currentSite);
                    continue;
                case CHANGED_SCANTEMPLATE:
                    if (!sitePrivileges.hasPrivilege(SITE_CONFIGURE_SCAN_TEMPLATE))  throw new PrivilegeException(err);
                    continue;
                case CHANGED_AUTO_ENGINE_SELECTION:
                case CHANGED_SCANENGINE:
                    if (!sitePrivileges.hasPrivilege(SITE_CONFIGURE_SCAN_ENGINE)) throw new PrivilegeException(err);
                    continue;
                case CHANGED_SCHEDULE:
                    if (!sitePrivileges.hasPrivilege(SITE_SCHEDULE_SCANS)) throw new PrivilegeException(err);
                    continue;
                case CHANGED_USER:
                    if (!gsPrivileges.hasPrivilege(GLOBAL_ADD_USERS_TO_SITE)) throw new PrivilegeException(err);
                    continue;
                case CHANGED_TAGS:
                    if (!gsPrivileges.hasPrivilege(GLOBAL_MANAGE_TAGS)) throw new PrivilegeException(err);
                    continue;
                case CHANGED_SEARCH_CRITERIA:
                    if (!gsPrivileges.hasPrivilege(GLOBAL_MANAGE_SITES)) throw new PrivilegeException(err);
                    continue;
                case CHANGED_SELECTED_DISCOVERY_CONFIG:
                    if (!gsPrivileges.hasPrivilege(GLOBAL_MANAGE_SITES)) throw new PrivilegeException(err);
                    continue;
            }
        }
    }

    /**
     * With no current site, every group in the new config counts as added.
     */
    private void validateAssetGroups(SiteConfig site, SiteConfig currentSite) {
        List<AssetGroupID> oldIncludedAGIDs = new ArrayList<>();
        List<AssetGroupID> oldExcludedAGIDs = new ArrayList<>();
        if (currentSite != null) {
            oldIncludedAGIDs = currentSite.getIncludedScanTargets().assetGroupIDs();
            oldExcludedAGIDs = currentSite.getExcludedScanTargets().assetGroupIDs();
        }
        checkAccessPermissionsForAddedAssetGroups(site.getIncludedScanTargets().assetGroupIDs(), oldIncludedAGIDs);
        checkAccessPermissionsForAddedAssetGroups(site.getExcludedScanTargets().assetGroupIDs(), oldExcludedAGIDs);
    }

    private void checkAccessPermissionsForAddedAssetGroups(Collection<AssetGroupID> allGroups, Collection<AssetGroupID> oldGroups) {
        // Only groups added by this change are checked. Example: old {1, 2} and new {2, 3} checks
        // just group 3. If the user can access {3} the change passes, and group 2 stays even if
        // the user cannot access it.
        final Collection<AssetGroupID> newGroups = CollectionUtils.subtract(allGroups, oldGroups);
        final Collection<AssetGroupID> agIDsUser = m_assetGroupService.getAssetGroupIDsByUser();
        final Collection<AssetGroupID> agIDsNotAccessible = CollectionUtils.subtract(newGroups, agIDsUser);
        if (!agIDsNotAccessible.isEmpty()) {
            throw new PrivilegeException("User does not have sufficient privileges to add asset groups "
                    + agIDsNotAccessible.toString() + " to site");
        }
    }

    private void checkLicenseRestrictedChanges(SiteConfig site, List<SiteConfig.ChangeType> changes) throws SiteServiceException {
        IFeatureSet fs = SiloFeatureSet.getSiloFeatureSet(m_siloIDProvider.getID());
        // Alert changes need alerting support in the silo's feature set. NSX and pool engines need
        // their features whatever else changed.
        if (changes.contains(SiteConfig.ChangeType.CHANGED_ALERTS) && !fs.isAlertingSupported()) {
            throw new SiteServiceException("Alerting is not supported by this product edition.");
        }

        ScanEngine engine = m_scanEngineRepository.getScanEngine(site.getScanConfig().getEngine());

        if (engine.getEngineType() == ScanEngineType.VMWARE_EPSEC) {
            if (!fs.isVirtualScanningSupported()) {
                throw new SiteServiceException("NSX scan engine is not supported by this product edition.");
            }
        }

        if (engine.getEngineType() == ScanEngineType.POOL) {
            if (!fs.isEnginePoolSupported()) {
                throw new SiteServiceException("Scan engine pool is not supported by this product edition.");
            }
        }
    }

    private void updateDiscoveredScanTargets(SiteConfig siteConfig) throws SiteServiceException {
        // Static configs keep their targets as given.
        if (!siteConfig.isDynamic()) {
            return;
        }

        //Reset the included list to the currently discovered assets.
        siteConfig.clearIncludeScanTargets();
        // Included targets are cleared, then rebuilt from discovered assets. For an AWS_RESTRICTED
        // engine, the discovery config is first rebuilt with the restriction flag set.
        addDiscoveredAssets(siteConfig.getName(), getDiscoveryConfig(siteConfig), siteConfig.getSearchCriteria(), siteConfig.getIncludedScanTargets());
    }

    private void updateDiscoveredScanTargets(Site site) throws SiteServiceException {
        if (!site.isDynamic()) {
            return;
        }

        //Reset the included list to the currently discovered assets.
        site.clearScanTargets();

        addDiscoveredAssets(site.getName(), site.getDiscoveryConfig(), site.getSearchCriteria(), site.getScanTargets());

    }

    /**
     * Updates a site configured with particular search criteria (e.g. created using the
     * wizard in the UI) based on the the discovered asset repo. Since we design for the case
     * where multiple dynamic sites are working with the same discovered assets, we never
     * change the discovered asset repository in a site update.
     *
     * @param siteName name of site
     * @param discoCriteria site discovery criteria
     * @param scanTargets scan targets
     */
    private void addDiscoveredAssets(String siteName, DiscoveryConfig discoveryConfig, SearchCriteria discoCriteria, ScanTargets scanTargets) throws SiteServiceException {
        // The discovery type license is checked before the discovered asset repository is queried.
        if (!DiscoveryConfigService.isLicensed(discoveryConfig.getType())) {
            throw new SiteServiceException("The discovery type is not supported");
        }
        try {
            final Collection<DiscoveryAsset> discoAssets = discoveryConfig.filterOutUnallowedAssets(m_discoveredAssetRepository.getDiscoveredAssets(discoveryConfig, discoCriteria, null));
            if (discoAssets == null) {
                throw new IllegalArgumentException("The set of discovery assets cannot be null");
            }

            //clear ranges and named hosts
            final List<AddressRange<IPAddress>> ranges = scanTargets.addressRanges();
            final List<DNSName> names = scanTargets.namedHosts();
            for (AddressRange r: ranges) {
                scanTargets.remove(r);
            }
            for (DNSName n: names) {
                scanTargets.remove(n);
            }

            List<DiscoveryAsset> invalidAssets = new ArrayList<>();

            for (DiscoveryAsset discoveryAsset : discoAssets) {
                try {
                    IPAddress ip = discoveryAsset.getIPAddress();

                    if (ip != null) {
                        scanTargets.add(new AddressRange(ip, ip));
                    } else {
                        invalidAssets.add(discoveryAsset);
                    }
                } catch (Exception e) {
                    invalidAssets.add(discoveryAsset);
                }
            }

            logInvalidAssets(siteName, invalidAssets);
        } catch (DiscoveryAssetRepositoryException e) {
            throw new SiteServiceException(e);
        }
    }

    private void triggerTagUpdateEvent(SiteID siteID, Set<TagID> tagsUpdated) {
        final SiloID siloID = m_siloIDProvider.getID();
        // Tag listener work runs only after the surrounding transaction commits, so listeners
        // never see tag changes from a save that rolls back. Spring accepts this registration only
        // while transaction synchronization is active, which is why every caller that reaches here
        // is @Transactional. Outside a transaction it throws IllegalStateException.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {

            @Override
            public void afterCommit() {

                final Callable<Void> task = new Callable<Void>() {

                    @Override
                    public Void call() {
                        // The set is read when the task runs, after commit, so it must already
                        // hold every tag the repository reported during the save. A failure for
                        // one tag is logged and the remaining tags are still processed.
                        for (TagID tagID : tagsUpdated) {
                            try {
                                m_tagListener.tagUpdated(siloID, tagID, siteID);
                            } catch (Exception e) {
                                DEFAULT_LOGGER.warn("Unable to update tag.", e);
                            }

                        }
                        return null;
                    }

                };

                // AdminSiloTask carries the silo ID onto the executor thread. The committing
                // thread does not wait for the listeners.
                final AdminSiloTask siloTask = new AdminSiloTask("site-save-tag-update-listener", siloID, task);

                m_taskExecutor.execute(siloTask);

            }
        });
    }

    private void postSiteEvent(NexposeDomainSiloEventAction eventAction, SiteID siteID) {
        m_eventBus.post(new SiteEvent(m_siloIDProvider.getID(), siteID, eventAction));
    }

    /**
     * The method to get the discovery configuration of the site, restricted when the site's engine is AWS authorised.
     *
     * @param siteConfig site configuration
     * @return DiscoveryConfig scan engine discovery configuration
     */
    private DiscoveryConfig getDiscoveryConfig(SiteConfig siteConfig) {
        // Get available scan engines
        List<ScanEngine> scanEngineList = null;
        try {
            scanEngineList = m_scanEngineService.getScanEngines();
        } catch (ScanEngineServiceException e) {
            DEFAULT_LOGGER.error("Could not retrieve scan engines.", e);
        }

        DiscoveryConfig discoveryConfig = siteConfig.getDiscoveryConfig();
        // The engine is found by matching the site name against each engine's site names, and the
        // first match wins. With no match, the discovery config is returned as the site has it.
        ScanEngine scanEngine = getScanEngine(siteConfig, scanEngineList);

        //Update the discovery config of AWS authorised scan engine
        if (scanEngine != null && ScanEngineType.AWS_RESTRICTED == scanEngine.getEngineType()) {
            discoveryConfig = buildAWSRestrictedDiscoveryConfig(discoveryConfig);
        }

        return discoveryConfig;
    }

    /**
     * The method to get scan engine object for specified site config.
     * @param siteConfig site configuration
     * @param scanEngineList List of scan engines
     * @return ScanEngine scan engine object
     */
    private ScanEngine getScanEngine(SiteConfig siteConfig, List<ScanEngine> scanEngineList) {
        ScanEngine scanEngine = null;
        String scanEngineName = null;
        for (ScanEngine engine: scanEngineList) {
            if (m_scanEngineService.getSiteNames(engine.getID()).contains(siteConfig.getName())) {
                scanEngine = engine;
                break;
            }
        }
        return scanEngine;
    }

    /**
     * The method to update the discovery configuration for the AWS authorised scan engine.
     *
     * @param discoveryConfig the discovery configuration to seed from
     * @return DiscoveryConfig    new DiscoveryConfig
     */
    private DiscoveryConfig buildAWSRestrictedDiscoveryConfig(DiscoveryConfig discoveryConfig) {
        // Returns a new config seeded from the given one with the AWS restriction flag set.
        DiscoveryConfigBuilder discoveryConfigBuilder = DiscoveryConfigBuilder.newInstance();
        discoveryConfigBuilder.seedWith(discoveryConfig);
        discoveryConfigBuilder.setIsAWSRestricted(true);
        return discoveryConfigBuilder.create();
    }

    /**
     * The method to retrieve current site config
     * @return siteConfig   current site config
     */
    private SiteConfig getCurrentConfig(@RequiresPrivilege(SITE_CONFIGURE_TARGETS) SiteID siteID)
            throws SiteServiceException {
        SiteConfig current;

        // New sites are refused because targets are written against a stored site. NSX sites are
        // refused as well.
        if (SiteID.isNew(siteID.getID())) {
            throw new SiteServiceException("Cannot update scan targets until site has been saved.");
        }

        //Safety check: cannot update EPSec targets
        if (isNsxSite(siteID)) {
            throw new SiteServiceException("Cannot update EPSec scan targets via this code path.");
        } else {
            try {
                current = m_siteRepository.getSiteConfig(siteID);
            } catch (SiteRepositoryException e) {
                throw new SiteServiceException("Unable to retrieve current scan configuration for this site.", e);
            }
        }

        return current;
    }

    /**
     * The method to add excluded scan targets
     *
     * @param excluded    excluded scan targets
     * @param current  current site's scan targets
     */
    private void addExclusionsToSite(@RequiresPrivilege(SITE_CONFIGURE_TARGETS) SiteID siteID, ScanTargets excluded, SiteConfig current) {
        final List<AddressRange<IPAddress>> newExcludedAddresses = excluded.addressRanges();
        final List<DNSName> newExcludedHosts = excluded.namedHosts();

        if (current != null) {
            // Stored entries are replaced only when the new list differs. List.equals is order
            // sensitive, so the same ranges in a different order still cause a remove-all and
            // re-add. With no current config, the new entries are added without removing anything.
            if (!newExcludedAddresses.equals(current.getExcludedScanTargets().addressRanges())) {
                m_siteRepository.removeAllIPRangeExclusionsFromSite(siteID);
                m_siteRepository.addIPRangeExclusionToSite(siteID, newExcludedAddresses);
            }

            if (!newExcludedHosts.equals(current.getExcludedScanTargets().namedHosts())) {
                m_siteRepository.removeAllHostExclusionsFromSite(siteID);
                m_siteRepository.addHostExclusionToSite(siteID, newExcludedHosts);
            }
        } else {
            m_siteRepository.addIPRangeExclusionToSite(siteID, newExcludedAddresses);
            m_siteRepository.addHostExclusionToSite(siteID, newExcludedHosts);
        }
    }

    /**
     * The method to add included scan targets
     *
     * @param included    included scan targets
     * @param current  current site's scan targets
     */
    private void addTargetsToSite(@RequiresPrivilege(SITE_CONFIGURE_TARGETS) SiteID siteID, ScanTargets included, SiteConfig current) {
        final List<AddressRange<IPAddress>> newIncludedAddresses = included.addressRanges();
        final List<DNSName> newIncludedHosts = included.namedHosts();

        if (current != null) {
            // The same replace-on-difference rule applies to included ranges and hosts.
            if (!newIncludedAddresses.equals(current.getIncludedScanTargets().addressRanges())) {
                m_siteRepository.removeAllIPRangeTargetsFromSite(siteID);
                m_siteRepository.addAddressRangeTargetsToSite(siteID, newIncludedAddresses);
            }
            if(!current.getIncludedScanTargets().namedHosts().equals(newIncludedHosts)) {
                m_siteRepository.removeAllHostTargetsFromSite(siteID);
                m_siteRepository.addHostTargetsToSite(siteID, newIncludedHosts);
            }
        } else {
            m_siteRepository.addAddressRangeTargetsToSite(siteID, newIncludedAddresses);
            m_siteRepository.addHostTargetsToSite(siteID, newIncludedHosts);
        }
    }

    /**
     * Checks whether the IP requested by the user for the scan fall within the range
     * of the IPs the user is licensed to scan. Also checks that the scan templates and
     * hosted scan engines of the scan configurations are licensed.
     */
    protected String checkLicense(SiteID siteID, ScanTargets scanTargets, Iterator<ScanConfig> iterator) throws SiteServiceException
    {
        //Extract info to pass to lic manager
        String[] hosts;
        AddressRange[] ranges;
        // Returns the first problem as a message, or null when every scan config passes; callers
        // turn a message into SiteLicenseException. The host and range arrays are built once and
        // checked for each scan config.
        ArrayList<String> hostnamelist = new ArrayList<>();

        for(DNSName d : scanTargets.namedHosts()) {
            hostnamelist.add(d.toString());
        }
        hosts = new String[hostnamelist.size()];
        if(hostnamelist.size() > 0)
            hostnamelist.toArray(hosts);

        ArrayList<AddressRange> rangelist = new ArrayList<>();
        Iterator<AddressRange<IPAddress>> rangeIterator = scanTargets.addressRanges().iterator();
        while (rangeIterator.hasNext())
        {
            AddressRange range = rangeIterator.next();
            rangelist.add(range);
        }
        ranges = new AddressRange[rangelist.size()];
        if(rangelist.size() > 0)
            rangelist.toArray(ranges);

        // An empty iterator checks nothing and returns null.
        while(iterator.hasNext()) {
            ScanConfig scanConfig = iterator.next();
            BaseScanTemplate template = scanConfig.getScanTemplate();
            if (template != null) {
                try {
                    BaseScanTemplate t = m_scanTemplateService.getScanTemplate(template.getID());
                    if (t == null) {
                        return "The " + template.getID() + " scan template is not available.";
                    }
                } catch (UnlicensedScanTemplateException e) {
                    return "You are not licensed for the " + template.getID() + " scan template.";
                }
            }

            int engineID = scanConfig.getEngine();
            
            ScanEngine engine = m_scanEngineRepository.getScanEngine(new EngineID(MultiTenancyScope.SILO, engineID));
            boolean hosted = engine.isHosted();

            // A hosted engine needs its own license before the asset count is checked.
            if (hosted && !ms_licManager.isHostedScanEngineLicensed()) {
                return "You are not licensed to use the Rapid7 Hosted Scan Engine.";
            }
            
            final SiloID siloID = m_siloIDProvider.getID();
            
            // A null site ID is sent as -1. The hosted flag and the template's discovery-only flag
            // are sent along with the targets.
            if (!ms_licManager.permitSiloSiteManagement(siloID, siteID==null?-1:(int)siteID.getID(), hosts, ranges, hosted, template.discoveryOnly())) {
                return "You have exceeded the licensed number of assets that can be scanned, or you are not authorized to scan this asset range.";
            }
        }
        
        return null;
    }
}
