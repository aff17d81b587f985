package com.belbeno.nexpose.discovery;

import com.belbeno.editions.LicensedOption;
import com.belbeno.lang.Collections;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.discovery.DiscoveryAssetID;
import com.belbeno.nex.domain.node.NodeRepository;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.nsc.asset.discovery.aws.AWSResultsIntegrator;
import com.belbeno.nex.nsc.asset.discovery.factory.DiscoveryResultsIntegratorFactory;
import com.belbeno.nex.nsc.asset.discovery.vmware.VirtualCenterResultsIntegrator;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nexpose.assets.SearchCriteriaDiscoveryRepository;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DHCPMessageListener;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigRepository;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigService;
import com.belbeno.nexpose.config.discovery.DiscoveryQuery;
import com.belbeno.nexpose.config.discovery.DiscoveryQueryID;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.discovery.activesync.ActiveSyncResultsIntegrator;
import com.belbeno.nexpose.discovery.activesync.ActiveSyncTask;
import com.belbeno.nexpose.discovery.aws.AWSTask;
import com.belbeno.nexpose.discovery.dhcp.DHCPIntegrator;
import com.belbeno.nexpose.discovery.dhcp.DHCPServiceTask;
import com.belbeno.nexpose.discovery.repo.DiscoveryAssetRepositoryException;
import com.belbeno.nexpose.discovery.service.DiscoveryAssetServiceException;
import com.belbeno.nexpose.discovery.service.IDiscoveryTask;
import com.belbeno.nexpose.discovery.sonar.SonarIntegrator;
import com.belbeno.nexpose.discovery.sonar.SonarTask;
import com.belbeno.nexpose.discovery.vmware.VirtualCenterTask;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.pagination.AssetPageCriteria;
import com.belbeno.nexpose.pagination.DiscoveryAssetPageCriteria;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.service.api.IProviderRegistry;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.dhcp.api.IDHCPService;
import com.belbeno.service.event.EventSourceID;
import com.belbeno.thread.DaemonThreadFactory;
import com.belbeno.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * This is the service class to hold and control the scanning of the discovery configurations. This service loading and
 * controlling the various type of discovery tasks needed to run.
 */
@Service
public class DiscoveryAssetService {

    /**
     * The single origin type counted and listed by the getDiscoveredAssets overloads that take
     * FTSearchCriteria or SearchCriteria with AssetPageCriteria, and by getDiscoveredAssetCount.
     */
    private static final Set<String> DISCOVERED_ORIGIN_TYPES = Collections.setOf("DiscoveryScan");

    private SiteRepository m_siteRepository;

    private ISiloIDProvider m_siloIDProvider;

    private DiscoveryConfigRepository m_discoveryConfigRepository;

    private SearchCriteriaDiscoveryRepository m_searchCriteriaDiscoveryRepository;

    private DiscoveryAssetRepository m_discoveryAssetRepository;

    private NodeRepository m_nodeRepository;

    private ScanEngineService m_scanEngineService;

    private EngineID m_localEngine;

    /**
     * Engines that have had a DHCP task started on them. Entries are only ever added here.
     */
    private Set<EngineID> m_dhcpEngineIds = new HashSet<EngineID>();

    private DHCPMessageListener m_dhcpMessageListener = new DHCPMessageListener();

    private IProviderRegistry m_providerRegistry = SPILookup.getService(IProviderRegistry.class);

    private Map<ConfigID, EventSourceID> m_eventSourceIds = new ConcurrentHashMap<ConfigID, EventSourceID>();

    /**
     * DHCP service tasks by config. stopTask and stopAllTasks use this map to stop the DHCP side
     * of a task.
     */
    private Map<ConfigID, DHCPServiceTask> m_serviceTaskMap = new ConcurrentHashMap<ConfigID, DHCPServiceTask>();

    //Sonar tasks by configuration, so that the queries associated with them can be started and stopped.
    private Map<ConfigID, SonarTask> m_sonarTasks = new ConcurrentHashMap<>();

    /**
     * Static, so the registry is shared by every instance of this service and by every silo.
     * Readers filter by silo where needed.
     */
    private static ConcurrentHashMap<ConfigID, List<Future<ConfigID>>> ms_discoveryTasks = new ConcurrentHashMap<ConfigID, List<Future<ConfigID>>>();

    private static ExecutorCompletionService<ConfigID> ms_discoveryExecutor = new ExecutorCompletionService<ConfigID>(Executors.newCachedThreadPool(new DaemonThreadFactory("discovery-connection-pool")));

    private static ExecutorService ms_discoveryTaskMonitor = Executors.newSingleThreadExecutor(new DaemonThreadFactory("discovery-connection-monitor"));

    static {
        // This monitor runs for the life of the class. It takes each discovery task as it
        // completes and removes that task's config entry from ms_discoveryTasks, so a later
        // startTask call for the same config can start it again.
        ms_discoveryTaskMonitor.submit(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Future<ConfigID> future = ms_discoveryExecutor.take();
                        try {
                            if (future.get() != null) {
                                ms_discoveryTasks.remove(future.get());
                            }
                        }
                        catch (Exception e) {
                            // The task failed or was cancelled, so its config is found by its future.
                            for (Map.Entry<ConfigID, List<Future<ConfigID>>> entry : ms_discoveryTasks.entrySet()) {
                                if (entry.getValue().contains(future)) {
                                    ms_discoveryTasks.remove(entry.getKey(), entry.getValue());
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // If take() throws, the loop ends. Resubmitting this runnable to the
                    // single-thread monitor keeps completed tasks draining.
                    ms_discoveryTaskMonitor.submit(this);
                }
            }
        });
    }

    /**
     * This acts as a complete pass through to the repository.
     *
     * @param criteria   The criteria to use to gather the data.
     * @return The collection of DynamicSiteStatistics.
     * @throws DiscoveryAssetServiceException This indicates that an exception occurred that could not be handled.
     */
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public Collection<DynamicSiteStatistics> getSiteStatistics(DiscoveryAssetPageCriteria criteria) throws DiscoveryAssetServiceException {
        checkDynamicSiteLicense();
        return m_siteRepository.getDynamicSiteAssetsStatisticsByCriteria(criteria);
    }

    /**
     * The removal runs in one transaction, so the config's discovered assets are removed together
     * or not at all, as far as the repository uses that transaction.
     */
    @Transactional
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void removeDiscoveredAssets(DiscoveryConfig discoveryConfig) {
        Objects.requireNonNull(discoveryConfig, "The discovery configuration cannot be null");
        m_discoveryAssetRepository.removeDiscoveredAsset(discoveryConfig);
    }

    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public boolean deleteDiscoveredAssetsByNodeIDs(Collection<NodeID> discoveryNodeIDs) throws DiscoveryAssetServiceException {
        Objects.requireNonNull(discoveryNodeIDs, "The discovery asset node id cannot be null");
        return m_discoveryAssetRepository.deleteDiscoveredAssetsByNodeIDs(discoveryNodeIDs);
    }

    /**
     * This acts as a direct pass through to the repository.
     * @return The number of dynamic sites.
     */
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public int getDynamicSiteStatisticsCount() throws DiscoveryAssetServiceException {
        checkDynamicSiteLicense();
        return m_siteRepository.getDynamicSiteCount();
    }

    /**
     * This adds the ancestors as a single String in an attribute with the given name . It does this for all the
     * assets in the collection
     * @param assets The collection of DiscoveryAssets to be processed. This Cannot be null
     * @param separator The separator to use in a String to create a hierarchy of the ancestors from the child to it's
     *                  top most ancestor.
     * @param attributeName The name of the attribute to add the String to.
     * @return The original collection of assets, plus the addition of the ancestors information.
     */
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    public Collection<DiscoveryAsset> includeDiscoveredAssetsAncestors(Collection<DiscoveryAsset> assets, final String separator, final String attributeName) throws DiscoveryAssetServiceException {
        checkDynamicSiteLicense();
        final Collection<DiscoveryAssetID> discoveryAssetIDs = new ArrayList<DiscoveryAssetID>();
        for (DiscoveryAsset asset : assets) {
            discoveryAssetIDs.add(asset.getDiscoveryAssetID());
        }
        final Map<DiscoveryAssetID, String> ancestors = m_discoveryAssetRepository.getDiscoveredAssetsAncestors(discoveryAssetIDs, separator);
        // The assets are changed in place and the same collection is returned. An asset the
        // repository returned no ancestors for gets a null value under attributeName.
        for (DiscoveryAsset asset : assets) {
            asset.addAttribute(attributeName, ancestors.get(asset.getDiscoveryAssetID()));
        }
        return assets;
    }

    /**
     * This calls the appropriate repository and returns the statistics as a DiscoveryAssetStatistics object.
     * @return The DiscoveryAssetStatistics object.
     */
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public DiscoveryAssetStatistics getDiscoveryAssetStatistics() throws DiscoveryAssetServiceException {
        checkDynamicSiteLicense();
        return m_discoveryAssetRepository.getDiscoveryAssetStatistics();
    }

    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public int getNumberDiscoveryEvents() throws DiscoveryAssetServiceException {
        checkDynamicSiteLicense();
        return m_discoveryAssetRepository.getNumberDiscoveryEvents();
    }

    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public Collection<DiscoveryAssetEvent> getDiscoveryEvents(DiscoveryAssetPageCriteria criteria) throws DiscoveryAssetServiceException {
        checkDynamicSiteLicense();
        return m_discoveryAssetRepository.getDiscoveryEvents(criteria);
    }

    /**
     * This will create a task if one is not already running and then use the getDiscoveredAssets method to return the
     * current list
     *
     * @param discoveryConfig The discovery config to request the discovery assets.
     * @param criteria        The search criteria to apply.
     * @return A collection of discovery assets that have been discovered based on the configuration. This collection
     *         may only represent the assets that have been discovered up to the invocation time.
     */
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    public Collection<DiscoveryAsset> getDiscoveredAssetsCreateTask(DiscoveryConfig discoveryConfig, SearchCriteria criteria, DiscoveryAssetPageCriteria assetPageCriteria) throws DiscoveryAssetServiceException {
        Objects.requireNonNull(discoveryConfig, "Discovery Config cannot be null.");
        checkDynamicSiteLicense();
        //We may need to create the task
        startTask(discoveryConfig);
        return getDiscoveredAssets(discoveryConfig, criteria, assetPageCriteria);
    }

    /**
     * This will return the current list of discovery assets known for a given configuration based on the given criteria
     *
     * @param discoveryConfig The discovery config to request the discovery assets.
     * @param criteria        The search criteria to apply.
     * @return A collection of discovery assets that have been discovered based on the configuration. This collection
     *         may only represent the assets that have been discovered up to the invocation time.
     */
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    public Collection<DiscoveryAsset> getDiscoveredAssets(DiscoveryConfig discoveryConfig, SearchCriteria criteria, DiscoveryAssetPageCriteria assetPageCriteria) throws DiscoveryAssetServiceException {
        checkDynamicSiteLicense();

        try {
            return m_discoveryAssetRepository.getDiscoveredAssets(discoveryConfig, criteria, assetPageCriteria);
        } catch (DiscoveryAssetRepositoryException e) {
            String msg = "Error while discovering assets.";
            LoggerConstants.DEFAULT_LOGGER.warn(msg, e);
            // The repository exception is logged here and is not passed as the cause, so callers
            // see only the message.
            throw new DiscoveryAssetServiceException(msg);
        }
    }

    /**
     * Waits for the task to become active before returning.
     */
    public IDiscoveryTask startTask(DiscoveryConfig discoveryConfig) throws DiscoveryAssetServiceException {
        return startTask(discoveryConfig, true);
    }

    /**
     * This takes a DiscoveryConfig and starts up the appropriate task to scan the given discovery config for data.
     *
     * @param discoveryConfig The DiscoveryConfig to start a task to be scanned.
     * @param waitForActivation Whether to wait for the started task to become active.
     * @return The IDiscoveryTask that was started. This can return null.
     */
    public IDiscoveryTask startTask(DiscoveryConfig discoveryConfig, boolean waitForActivation) throws DiscoveryAssetServiceException {
        Objects.requireNonNull(discoveryConfig, "The discovery configuration parameter cannot be null.");

        IDiscoveryTask discoveryTask = null;
        Future<ConfigID> future = null;
        List<Future<ConfigID>> futures = ms_discoveryTasks.get(discoveryConfig.getConfigID());
        if (futures == null) {
            futures = new ArrayList<Future<ConfigID>>();
            // putIfAbsent decides which caller builds the task. Only the thread whose empty list
            // was stored goes on to create and submit one. Every other caller, including one that
            // comes while a task is already running, gets null back.
            if (ms_discoveryTasks.putIfAbsent(discoveryConfig.getConfigID(), futures) == null) {
                LoggerConstants.DEFAULT_LOGGER.info("Starting up {} discovery task.", discoveryConfig.getName());
                DiscoveryResultsIntegratorFactory integratorFactory = new DiscoveryResultsIntegratorFactory();
                ConfigID configID = discoveryConfig.getConfigID();
                SiloID siloID = configID.getSiloID();
                try {
                    DiscoveryIntegrator integrator = null;

                    DataStoreManager manager = DataStoreManager.getInstance(discoveryConfig.getConfigID().getSiloID());
                    Map<String,Object> attributes = new HashMap<>();
                    Boolean usePrivateIPs;

                    switch (discoveryConfig.getType()) {
                        case SONAR:
                            discoveryTask = new SonarTask(discoveryConfig, new SonarIntegrator(manager, m_nodeRepository, m_discoveryAssetRepository), m_searchCriteriaDiscoveryRepository);
                            m_sonarTasks.put(discoveryConfig.getConfigID(), (SonarTask) discoveryTask);
                            break;
                        case AWS:
                            usePrivateIPs = discoveryConfig.isUsePrivateIPAddressForEngine();
                            // This attribute is the only per-type option passed to the integrator
                            // factory; the VSPHERE case passes an empty map.
                            attributes.put("aws-use-private-ip", usePrivateIPs);
                            integrator = integratorFactory.buildIntegrator(configID.getID(), discoveryConfig.getUniqueID(), discoveryConfig.getAddress(), discoveryConfig.getType(), DBManager.getSiloDataSource(siloID), siloID, attributes);
                            discoveryTask = new AWSTask(discoveryConfig, (AWSResultsIntegrator) integrator);
                            break;
                        case VSPHERE:
                            integrator = integratorFactory.buildIntegrator(configID.getID(),discoveryConfig.getUniqueID(), discoveryConfig.getAddress(), discoveryConfig.getType(), DBManager.getSiloDataSource(siloID),siloID, attributes);
                            discoveryTask = new VirtualCenterTask(discoveryConfig, (VirtualCenterResultsIntegrator) integrator);
                            break;
                        case ACTIVESYNC:
                        case ACTIVESYNC_POWERSHELL:
                        case ACTIVESYNC_OFFICE365:
                            discoveryTask = new ActiveSyncTask(discoveryConfig, new ActiveSyncResultsIntegrator(manager));
                            break;
                        case DHCP_SERVICE:
                            // Each start of a DHCP task gets a new random event source ID. It is
                            // kept per config in m_eventSourceIds.
                            EventSourceID eventSourceID = new EventSourceID(UUID.randomUUID());
                            discoveryTask = new DHCPServiceTask(eventSourceID, discoveryConfig, new DHCPIntegrator(manager, m_nodeRepository, m_discoveryAssetRepository), getDHCPService(discoveryConfig.getEngineID()), this, m_dhcpMessageListener);
                            m_eventSourceIds.put(discoveryConfig.getConfigID(), eventSourceID);
                            m_dhcpEngineIds.add(discoveryConfig.getEngineID());
                            m_serviceTaskMap.put(discoveryConfig.getConfigID(), (DHCPServiceTask) discoveryTask);
                            break;
                    }

                    // A discovery type that no case handles leaves discoveryTask null. Submitting
                    // null throws NullPointerException, which the catch below turns into a
                    // DiscoveryAssetServiceException after removing the entry.
                    future = ms_discoveryExecutor.submit(discoveryTask);
                    futures.add(future);

                    if (waitForActivation) {
                        discoveryTask.waitForActivation();
                    }
                }
                catch (Exception e) {
                    // Removing the entry lets a later call try again. Cancelling the future stops
                    // a task that was submitted but then failed or was interrupted while waiting
                    // for activation.
                    ms_discoveryTasks.remove(discoveryConfig.getConfigID());
                    if (future != null) {
                        future.cancel(true);
                    }
                    LoggerConstants.DEFAULT_LOGGER.warn("Failed to start {} properly.", discoveryConfig.getName());
                    throw new DiscoveryAssetServiceException(e);
                }
                LoggerConstants.DEFAULT_LOGGER.info("{} discovery task has started", discoveryConfig.getName());
            }
        }
        return discoveryTask;
    }

    /**
     * Return total number of assets discovered by a job.
     * @param configID The ID of the discovery configuration.
     * @param criteria The search criteria to apply.
     * @return The number of discovered assets.
     */
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    public int getDiscoveredAssetsCount(ConfigID configID, SearchCriteria criteria) throws DiscoveryAssetServiceException {
        checkDynamicSiteLicense();
        DiscoveryConfig config = m_discoveryConfigRepository.getDiscoveryConfig(configID);
        return m_discoveryAssetRepository.getDiscoveredAssetsCount(config, criteria);
    }

    public void stopTask(DiscoveryConfig discoveryConfig) {
        LoggerConstants.DEFAULT_LOGGER.info("Stopping discovery task {}.", discoveryConfig.getName());
        Objects.requireNonNull(discoveryConfig, "The discovery configuration parameter cannot be null.");

        ConfigID configID = discoveryConfig.getConfigID();
        if (configID == null) {
            throw new IllegalStateException("Config ID can not be null.");
        }

        // The DHCP service task, if any, is stopped before its future is cancelled. Removing it
        // from the map also takes it out of the set that stopAllTasks walks.
        DHCPServiceTask serviceTask = m_serviceTaskMap.remove(configID);

        if (serviceTask != null) {
            serviceTask.stop();
        }

        List<Future<ConfigID>> futures = ms_discoveryTasks.get(configID);

        if(futures != null) {
            // Only the first future in the list is cancelled. startTask adds at most one future
            // per config.
            Future<ConfigID> future = futures.get(0);

            if(future != null) {
                future.cancel(true);
                LoggerConstants.DEFAULT_LOGGER.info("Stopped discovery task {}.", discoveryConfig.getName());
                // Removing the entry lets startTask create a new task for this config later.
                ms_discoveryTasks.remove(configID);
            }
        }
    }

    /**
     * This stops all tasks registered for DHCP configurations.
     */
    public void stopAllTasks() throws DiscoveryAssetServiceException {
        //We can just iterate over the services associated with DHCP configurations stopping them.
        for (ConfigID configID : m_serviceTaskMap.keySet()) {
            DHCPServiceTask serviceTask = m_serviceTaskMap.get(configID);
            stopTask(serviceTask.getDiscoveryConfig());
        }
    }

    /**
     * Returns false when no task is registered for the config. For DHCP configs the result comes
     * only from whether the engine's DHCP service reports the configuration active. It is false
     * when that service cannot be found.
     */
    public boolean isActiveDiscovery(ConfigID configID) {
        List<Future<ConfigID>> futures = ms_discoveryTasks.get(configID);
        boolean isActive = false;
        if(futures != null) {
            Future<ConfigID> future = futures.get(0);
            if(future != null) {
                isActive = future.isDone();
            }

            //DHCP tasks are more dependent on the state of the core DHCP services.
            DiscoveryConfig config = m_discoveryConfigRepository.getDiscoveryConfig(configID);
            if (config.getType().equals(DiscoveryType.DHCP_SERVICE)) {
                IDHCPService service = getDHCPService(config.getEngineID());
                isActive = service != null && service.isConfigActive(new DiscoveryConfigService().toDHCPConfiguration(config));
            }
        }
        return isActive;
    }

    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public List<ConfigID> getActiveConfigurations() {
        List<ConfigID> activeConfigs = new ArrayList<ConfigID>();

        SiloID currentSilo = m_siloIDProvider.getID();

        //This is vulnerable to race conditions.
        for (ConfigID configID : ms_discoveryTasks.keySet()) {
            // ms_discoveryTasks holds configs from all silos. Only configs of the caller's silo
            // are reported.
            if (configID.getSiloID().equals(currentSilo)) {
                DiscoveryConfig discoveryConfig = m_discoveryConfigRepository.getDiscoveryConfig(configID);
                // A non-DHCP config counts as active just because it has a registered task. A DHCP
                // config counts as active only if its engine's DHCP service reports it active.
                boolean isActive = !discoveryConfig.getType().equals(DiscoveryType.DHCP_SERVICE);
                //DHCP tasks are more dependent on the state of the core DHCP services.
                if (discoveryConfig.getType().equals(DiscoveryType.DHCP_SERVICE)) {
                    IDHCPService service = getDHCPService(discoveryConfig.getEngineID());
                    isActive = service != null && service.isConfigActive(new DiscoveryConfigService().toDHCPConfiguration(discoveryConfig));
                }
                if (isActive) {
                    activeConfigs.add(configID);
                }
            }
        }

        return activeConfigs;
    }

    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    public DiscoveryQueryID getDiscoveryQueryIDByNameAndConfigID(String name, ConfigID configID) {
        return m_searchCriteriaDiscoveryRepository.getDiscoveryQueryIDByNameAndConfigID(name,configID);
    }

    @Transactional
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    public DiscoveryQueryID createDiscoveryQuery(DiscoveryQuery query) throws DiscoveryAssetServiceException {
        try {
            DiscoveryQueryID discoveryQueryID = m_searchCriteriaDiscoveryRepository.createDiscoveryQuery(query);
            // The query is rebuilt with the ID the repository generated, so the running Sonar task
            // starts it under its stored ID.
            DiscoveryQuery newQueryWithId = new DiscoveryQuery(discoveryQueryID, query.getName(), query.getSearchCriteria(), query.getConfigID());
            SonarTask task = m_sonarTasks.get(newQueryWithId.getConfigID());
            if (Objects.nonNull(task)) {
                task.startQuery(newQueryWithId);
            }
            return discoveryQueryID;
        } catch (DiscoveryAssetRepositoryException e) {
            throw new DiscoveryAssetServiceException(e);
        }
    }

    @Transactional
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    public DiscoveryQueryID updateDiscoveryQuery(DiscoveryQuery query) throws DiscoveryAssetServiceException {
        try {
            DiscoveryQueryID discoveryQueryID = m_searchCriteriaDiscoveryRepository.updateDiscoveryQuery(query);
            // An updated query is passed to startQuery again so a running Sonar task picks up the
            // new criteria. Without a running task, only the stored query changes.
            SonarTask task = m_sonarTasks.get(query.getConfigID());
            if (Objects.nonNull(task)) {
                task.startQuery(query);
            }
            return discoveryQueryID;
        } catch (DiscoveryAssetRepositoryException e) {
            throw new DiscoveryAssetServiceException(e);
        }
    }

    @Transactional
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    public void deleteDiscoveryQueryByID(DiscoveryQueryID discoveryQueryID) throws DiscoveryAssetServiceException {
        try {
            // The query is read before it is removed because its config ID is still needed to find
            // the Sonar task that must stop it.
            DiscoveryQuery query = m_searchCriteriaDiscoveryRepository.getDiscoveryQueryByID(discoveryQueryID);
            m_searchCriteriaDiscoveryRepository.removeDiscoveryQueryByID(discoveryQueryID);
            SonarTask task = m_sonarTasks.get(query.getConfigID());
            if (Objects.nonNull(task)) {
                task.stopQuery(query);
            }
        } catch (DiscoveryAssetRepositoryException e) {
            throw new DiscoveryAssetServiceException(e);
        }
    }

    @Transactional
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    public void deleteDiscoveryQueryAssetsByConfigID (ConfigID configID) throws DiscoveryAssetServiceException
    {
        Objects.requireNonNull(configID, "Discovery ConfigurationID cannot be null");
        SonarTask task = m_sonarTasks.get(configID);
        if (Objects.nonNull(task)) {
            // The Sonar task is stopped before its assets are deleted, and the queries are
            // restarted only afterwards. When no Sonar task is registered for the config, nothing
            // is deleted and only an error is logged.
            task.stop();
            // The upper bound in seconds for each query's random restart offset. It spreads the
            // restarted Sonar queries out instead of starting them all at once.
            int totalWaitSeconds = 120;
            Collection<NodeID> nodeIDs = m_discoveryAssetRepository.getNodesByConfigID(configID);
            if (!Collections.isNullOrEmpty(nodeIDs)) {
                deleteDiscoveredAssetsByNodeIDs(nodeIDs);
            }

            for (DiscoveryQuery query: m_searchCriteriaDiscoveryRepository.getDiscoveryQueriesByConfigID(configID)) {
                //restart each query with a random offset
                task.startQueryWithOffset(query, NumberUtils.randomNumbers(1, 0, totalWaitSeconds)[0]);
            }
        } else {
            LoggerConstants.DEFAULT_LOGGER.error("Currently no Sonar Tasks are running to delete assets");
        }
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
        m_siloIDProvider = siloIDProvider;
    }

    public void setDiscoveryAssetRepository(DiscoveryAssetRepository discoveryAssetRepository) {
        m_discoveryAssetRepository = discoveryAssetRepository;
    }

    public void setDiscoveryConfigRepository(DiscoveryConfigRepository repository) {
        m_discoveryConfigRepository = repository;
    }

    public void setSiteRepository(SiteRepository repository) {
        m_siteRepository = repository;
    }

    public void setSearchCriteriaDiscoveryRepository(SearchCriteriaDiscoveryRepository repository) {
        m_searchCriteriaDiscoveryRepository = repository;
    }

    public void setScanEngineService(ScanEngineService service) {
        m_scanEngineService = service;
    }

    public DHCPMessageListener getMessageListener() {
        return m_dhcpMessageListener;
    }

    public void setNodeRepository(NodeRepository repository) {
        m_nodeRepository = repository;
    }

    /**
     * Synchronized because the local engine ID is looked up lazily and stored in a field. If the
     * lookup fails, m_localEngine stays null and is tried again on the next call. Meanwhile every
     * engine, local included, is resolved through the registry by ID. The shared message listener
     * is added to whichever service is returned, on every call.
     */
    public synchronized IDHCPService getDHCPService(EngineID engineID) {
        if (m_localEngine == null) {
            findLocalEngine();
        }

        IDHCPService service;
        if (engineID.equals(m_localEngine)) {
            service = (IDHCPService) m_providerRegistry.getLocalProvider().getService(IDHCPService.class);
        }
        else {
            service = m_providerRegistry.getService(IDHCPService.class, engineID);
        }
        if (service != null) {
            service.addConfigMessageListener(m_dhcpMessageListener);
        }
        return service;
    }

    /**
     * Runs the lookup as an admin silo task and swallows every failure, so callers see only a null
     * m_localEngine. A BeanCreationException is logged at debug level only.
     */
    private void findLocalEngine() {
        try {
            SiloID siloID = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID();
            new AdminSiloTask("find-local-scan-engine", siloID, new Callable<Void>() {
                public Void call() throws Exception {
                    m_localEngine = m_scanEngineService.getScanEngineID("Local scan engine");
                    return null;
                }
            }).runSynchronously();
        }
        catch (BeanCreationException e) {
            LoggerConstants.DEFAULT_LOGGER.debug("Caught known spring exception.");
        }
        catch (Throwable t) {
            LoggerConstants.DEFAULT_LOGGER.error("Could not find local scan engine", t);
        }
    }

    /**
     * Dynamic-site features are allowed when either the virtualization or the mobile option is
     * licensed. The exception is thrown only when neither is.
     */
    private void checkDynamicSiteLicense() throws DiscoveryAssetServiceException {

        boolean isVirtualizationEnabled = FeatureSet.getFeatureSet().isLicensedOption(LicensedOption.VIRTUALIZATION);
        boolean isMobileEnabled = FeatureSet.getFeatureSet().isLicensedOption(LicensedOption.MOBILE);

        if (!isVirtualizationEnabled && !isMobileEnabled) {
            throw new DiscoveryAssetServiceException("The product is not licensed for Dynamic Sites.");
        }
    }

    /**
     * This basically calls getDiscoveredAssets with static DISCOVERED_ORIGIN_TYPES for the first parameter.
     *
     * @param criteria     The criteria to use to search for assets.
     * @param pageCriteria The criteria to use to limit the number returned and an offset to return.
     * @return A pair of Long and Collection of DiscoveredAssets, where the first element is the total count, and the
     *         second is the paged list.
     */
    public Pair<Long, Collection<DiscoveryAsset>> getDiscoveredAssets(FTSearchCriteria criteria, AssetPageCriteria pageCriteria) {
        Objects.requireNonNull(pageCriteria, "The page criteria cannot be null.");
        // The count covers every asset with the discovered origin types and ignores the search
        // criteria and paging. The collection is the filtered, paged list.
        return new Pair<>(m_discoveryAssetRepository.getDiscoveredAssetCount(DISCOVERED_ORIGIN_TYPES),
            m_discoveryAssetRepository.getDiscoveredAssets(DISCOVERED_ORIGIN_TYPES, criteria, pageCriteria));
    }

    /**
     * This basically calls getDiscoveredAssets over the list of assets that satisfies the criteria for the
     * DISCOVERED_ORIGIN_TYPES. It returns both the unpaged count and the paged list.
     *
     * @param searchCriteria The criteria to use to search for assets.
     * @param pageCriteria   The criteria to use to limit the number returned and an offset to return.
     * @return A pair of Long and Collection of DiscoveredAssets, where the first element is the total count, and the second is the paged list.
     */
    public Pair<Long, Collection<DiscoveryAsset>> getDiscoveredAssets( final SearchCriteria searchCriteria, AssetPageCriteria pageCriteria) {
        Objects.requireNonNull(pageCriteria, "The page criteria cannot be null.");
        // As in the overload above, the count ignores both the search criteria and the paging.
        return new Pair<>(m_discoveryAssetRepository.getDiscoveredAssetCount(DISCOVERED_ORIGIN_TYPES),
            m_discoveryAssetRepository.getDiscoveredAssets(DISCOVERED_ORIGIN_TYPES, searchCriteria, pageCriteria));
    }

    /**
     *  The method calls the discovery query repository layer to return the list of discovery queries for the provided configuration ID.
     * @param configID the configuration ID
     * @return list of discovery queries
     */
    public Collection<DiscoveryQuery> getDiscoveryQueriesByConfigID(ConfigID configID){
        return m_searchCriteriaDiscoveryRepository.getDiscoveryQueriesByConfigID(configID);
    }

    /**
     *  The method calls the discovery query repository layer to return the discovery query for the provided discovery query ID
     * @param discoveryQueryID the DiscoveryQueryID to be retrieved.
     * @return discovery query
     */
    public DiscoveryQuery getDiscoveryQueryByID(DiscoveryQueryID discoveryQueryID) throws DiscoveryAssetServiceException{
        final DiscoveryQuery discoveryQuery = m_searchCriteriaDiscoveryRepository.getDiscoveryQueryByID(discoveryQueryID);
        // A missing query is reported as a service exception rather than returned as null.
        if(discoveryQuery == null) {
            throw new DiscoveryAssetServiceException("Trying to retrieve an invalid discovery query");
        }
        return discoveryQuery;
    }

    public long getDiscoveredAssetCount() {
        return m_discoveryAssetRepository.getDiscoveredAssetCount(DISCOVERED_ORIGIN_TYPES);
    }
}
