package com.belbeno.nexpose.discovery.sonar;

import com.belbeno.labs.sonar.api.v2.type.Host;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.search.criteria.Criterion;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataSONAR;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.assets.SearchCriteriaDiscoveryRepository;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.config.discovery.DiscoveryQuery;
import com.belbeno.nexpose.config.discovery.DiscoveryQueryID;
import com.belbeno.nexpose.discovery.service.DiscoveryIntegratorException;
import com.belbeno.nexpose.discovery.service.IDiscoveryTask;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.scan.DiscoveryScan;
import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderRegistry;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.api.IServiceAvailabilityListener;
import com.belbeno.service.api.IStateListener;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.sonar.api.ISonarService;
import com.belbeno.thread.DaemonThreadFactory;
import com.belbeno.util.NumberUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovery service task to run SONAR queries and pass the results to the {@link SonarIntegrator}
 */
public class SonarTask implements IDiscoveryTask {
    private static final Logger ms_logger = LoggerFactory.getLogger(SonarTask.class);

    private final DiscoveryScan m_discoveryScan;


    // service initialization
    private final CountDownLatch m_activated = new CountDownLatch(1);


    // Tracks queries that were stopped so that they are not rescheduled
    private final List<DiscoveryQueryID> m_modifiedQuery = new CopyOnWriteArrayList<>();
    /**
     * At most one pending task per query; scheduleDiscovery overwrites the entry for a query ID.
     */
    private final Map<DiscoveryQueryID, AdminSiloTask<Void>> m_queuedTasks = new ConcurrentHashMap<>();


    /**
     * May be null at construction; call() then blocks in waitForSonar until a local service is
     * online.
     */
    private volatile ISonarService m_sonarService = SonarUtils.getOnlineSonarService();
    private final SonarIntegrator m_integrator;
    private final SearchCriteriaDiscoveryRepository m_searchCriteriaRepository;

    // delay between retrievals (in seconds)
    private static final int RETRIEVAL_DELAY = Integer.getInteger("rapid7.labs.sonar.period", 43200);

    /**
     * Static and non-final, so setMaxStartDelay changes the spread for every task scheduled
     * afterwards.
     */
    private static int MAX_START_DELAY = 120;

    // scheduler to perform retrieval
    private static final String THREAD_NAME = "Sonar-Query-Scheduler";
    /**
     * One daemon thread runs the initializer, every query and the deferred log lines in turn. The
     * initializer is submitted before any query is scheduled for it, so it runs first.
     */
    private final ScheduledExecutorService m_scheduler = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory(THREAD_NAME));

    public SonarTask(DiscoveryConfig config, SonarIntegrator integrator,
            SearchCriteriaDiscoveryRepository searchCriteriaRepository) throws DiscoveryIntegratorException {
        Objects.requireNonNull(config, "The config object cannot be null");
        // Its scan ID stays null until the initializer in scheduleDiscovery sets it.
        m_discoveryScan = new DiscoveryScan();
        m_discoveryScan.setDiscoveryConfig(config);

        m_integrator = Objects.requireNonNull(integrator, "The integrator cannot be null");
        m_searchCriteriaRepository = searchCriteriaRepository;
    }

    /**
     * {@inheritDoc}
     *
     * @return the ConfigID for this task's discovery config
     */
    @Override
    public ConfigID call() {
        // Find all the queries for this config and create them.
        DiscoveryConfig config = m_discoveryScan.getDiscoveryConfig();

        // Listen for sonar service availability
        if (Objects.isNull(m_sonarService)) {
            // Blocks until a local SONAR service is online, or until the wait is interrupted.
            waitForSonar();
        }
        try {
            // Retrieve the discovery queries within an AdminSiloTask.
            DiscoveryConfig discoveryConfig = m_discoveryScan.getDiscoveryConfig();

            SiloID siloID = m_discoveryScan.getDiscoveryConfig().getConfigID().getSiloID();
            Callable<Collection<DiscoveryQuery>> retrieveQueries = () -> {
                            Collection<DiscoveryQuery> queries =
                                    m_searchCriteriaRepository.getDiscoveryQueriesByConfigID(
                                            discoveryConfig.getConfigID());

                            return queries;
            };

            AdminSiloTask<Collection<DiscoveryQuery>> task = new AdminSiloTask<>("sonar-query-retriever", siloID,
                    retrieveQueries);
            Collection<DiscoveryQuery> queries = task.runSynchronously();

            // distribute queries across the designated MAX_START_DELAY timeframe
            for (DiscoveryQuery q : queries) {
                // A random offset up to MAX_START_DELAY seconds keeps the queries of one config
                // from all starting together.
                scheduleDiscovery(q, NumberUtils.randomNumbers(1, 0, MAX_START_DELAY)[0]);
            }
        } catch (Throwable e) {
            ms_logger.error(e.getLocalizedMessage(), e);
        }

        // Signal that this task is active
        integrate();

        // Returned even when retrieval failed.
        return config.getConfigID();
    }

    @Override
    public void integrate() {
        // The latch count is 1, so only the first call has an effect.
        m_activated.countDown();
    }

    /**
     * Start querying with no initial delay
     *
     * @param query discovery query to be started
     */
    public void startQuery(DiscoveryQuery query) {
        startQueryWithOffset(query, 0);
    }

    /**
     * Delay the start of discovery with query offset in seconds from the start
     *
     * @param query discovery query to be started
     */
    public void startQueryWithOffset(DiscoveryQuery query, int delay) {
        // Does nothing while no SONAR service is known, so the query is not scheduled at all.
        if (Objects.isNull(m_sonarService)) {
            return;
        }

        // Stopping first marks any pending run so its done callback does not schedule a second
        // copy next to the new one.
        stopQuery(query);

        scheduleDiscovery(query, delay);
    }

    /**
     * Stop the Discovery Query
     *
     * @param query discovery query to be stopped
     */
    public void stopQuery(DiscoveryQuery query) {
        DiscoveryQueryID queryId = query.getDiscoveryQueryID();
        // Marks only queries that have a queued task. A mark is consumed only by a done callback,
        // so a mark for an unqueued query would linger and suppress that query's next reschedule.
        if (m_queuedTasks.containsKey(queryId)) {
            m_modifiedQuery.add(query.getDiscoveryQueryID());
        }
        AdminSiloTask<Void> f = m_queuedTasks.get(query.getDiscoveryQueryID());
        if (Objects.nonNull(f)) {
            // A run already in progress is not interrupted; it finishes, and its callback sees the
            // mark and skips rescheduling.
            f.cancel(false);
        }
    }

    /**
     * Stop all queries
     */
    public void stop() {
        // Mark all the queries as modified to prevent rescheduling.
        m_modifiedQuery.addAll(m_queuedTasks.keySet());

        m_queuedTasks.values().forEach(f -> f.cancel(false));

        LoggerConstants.DEFAULT_LOGGER.info("Stopped SONAR service retrieval.");
    }

    @Override
    public DiscoveryConfig getDiscoveryConfig() {
        return m_discoveryScan.getDiscoveryConfig();
    }

    /**
     * Block calling thread until this task has been activated
     */
    @Override
    public void waitForActivation() throws InterruptedException {
        // Returns once call() has retrieved and scheduled the config's queries.
        m_activated.await();
    }

    /**
     * Schedule a discovery query to start after the given number of seconds
     *
     * @param query DiscoveryQuery to submit
     * @param delay number of seconds to wait before processing
     */
    private void scheduleDiscovery(DiscoveryQuery query, int delay) {
        // The scan ID is set only when the initializer runs, so each call before then submits
        // another one. Later runs find the stored scan through getDiscoveryScanID and reuse it.
        if (Objects.isNull(m_discoveryScan.getScanID())) {
            SiloID siloID = m_discoveryScan.getDiscoveryConfig().getConfigID().getSiloID();
            Callable<Void> callable = () -> {
                        try {
                            ScanID scanID = m_integrator.initialize(m_discoveryScan.getDiscoveryConfig());
                            m_discoveryScan.setScanID(scanID);
                        } catch (DiscoveryIntegratorException e) {
                            // The scan ID stays null, so the next scheduleDiscovery submits a new
                            // initializer.
                            ms_logger.error(e.getLocalizedMessage(), e);
                        }
                        return null; };

            AdminSiloTask<Void> initTask = new AdminSiloTask<>("sonar-scan-initializer", siloID, callable);
            m_scheduler.submit(initTask);
        }

        AdminSiloTask<Void> task = new AdminSiloTask<>("sonar-query-executor",
                m_discoveryScan.getDiscoveryConfig().getConfigID().getSiloID(), () -> {
                    // m_sonarService is read when the task runs, not when it is scheduled. Each
                    // DNS record becomes a single-record host, stored one at a time.
                    SonarUtils.filterReservedDnsRecords(
                            m_sonarService.getPotentialResults(SonarUtils.toSonarSearchCriteria(query.getSearchCriteria())))
                            .forEach(record ->
                        ingestHost(new Host.HostBuilder().addDns(record).build(), query.getSearchCriteria()));
                    return null; });

        // Set a callback for when the task finishes
        // This defines what reschedules the task and the logging output
        task.setDoneCallback(() -> {
                                    final DiscoveryQueryID queryId = query.getDiscoveryQueryID();
                                    final StringBuilder msg = new StringBuilder();
                                    // Format the output and log the completion

                                    if (task.isCancelled()) {
                                        ms_logger.debug(
                                                formatLog("Cancelled sonar discovery for {}.", query),
                                                query.getName());
                                        // A cancelled run still logs a completion message after
                                        // the debug line.
                                        msg.append(formatLog("Processing complete of sonar discovery for {}.", query));
                                    } else {
                                        msg.append(formatLog("Completed sonar discovery for {}.", query));
                                    }
                                    // The log line is queued on the scheduler thread instead of
                                    // being written in the callback.
                                    m_scheduler.submit(() ->{
                                                            ms_logger.debug(msg.toString(), query.getName()); });

                                    // Remove the task
                                    m_queuedTasks.remove(queryId);

                                    // If the task was not modified then reschedule
                                    if (!m_modifiedQuery.remove(queryId)) {
                                        scheduleDiscovery(query, RETRIEVAL_DELAY);
                                    }
                                    return null; });

        // Registered before scheduling, so a stopQuery arriving right away finds and cancels it.
        m_queuedTasks.put(query.getDiscoveryQueryID(), task);

        m_scheduler.schedule(task, delay, TimeUnit.SECONDS);

        // logging
        ms_logger.debug(formatLog("Scheduled sonar discovery for {} to begin in {} seconds.", query), query.getName(),
                delay);
    }

    /**
     * Store the host through the integrator
     *
     * @param deviceAssessment host to send
     */
    private void ingestHost(Host deviceAssessment, SearchCriteria searchCriteria) {
        Objects.requireNonNull(deviceAssessment, "The ingested object cannot be null");

        AssetAssessment s7Assessment = SonarUtils.convertToAssetAssessment(deviceAssessment);

        Asset asset = s7Assessment.getAsset();

        // Hosts with no names and a reserved IP are dropped before anything is stored.
        if (asset.getHostNames().isEmpty() && SonarUtils.isReservedIPAddress(asset.getIP())) {
            // filter out assets without host names that have a reserved IP address
            return;
        }

        // Names to drop are collected into a separate set first, so the asset's host name set is
        // not modified while it is iterated. The asset may be left with no host names.
        Set<HostName> filteredHosts = retrieveNonMatchingHostNames(searchCriteria, s7Assessment.getAsset());

        // Remove all hosts names that do not match the search criteria
        for (HostName hostName : filteredHosts) {
            s7Assessment.getAsset().removeHostName(hostName);
        }

        final SiloID siloID = m_discoveryScan.getDiscoveryConfig().getConfigID().getSiloID();
        Callable<Void> callable = () -> {
                                            m_integrator.integrate(new Object[] { s7Assessment },
                                                    m_discoveryScan);
                                            return null; };

        try {
            // Synchronous, so records are stored in order. A failure is logged and the remaining
            // records are still processed.
            new AdminSiloTask<>("sonar-asset-storage", siloID, callable).runSynchronously();
        } catch (Throwable e) {
            ms_logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Used to filter out the host names that match the search criteria
     *
     * @param searchCriteria domain discovery search criteria to be queried against rapid7
     *                       sonar
     * @param asset          the asset
     * @return A set of host names that do not match the given search criteria.
     */
    private Set<HostName> retrieveNonMatchingHostNames(SearchCriteria searchCriteria, Asset asset) {
        List<Criterion> criterionList = searchCriteria.getCriteria();
        Set<HostName> hostNames = asset.getHostNames();
        Set<HostName> filteredHostNames = new HashSet<>();

        for (Criterion criterion : criterionList) {
            String fieldName = criterion.getMetaData().getFieldName();
            CriterionOperator operator = criterion.getOperator();
            String value = criterion.getValues().iterator().next();

            if (fieldName.equals(BuiltInDiscoveryMetaDataSONAR.SEARCH_DOMAIN.name())) {
                switch (operator) {
                    case CONTAINS:
                        for (HostName hostName : hostNames) {
                            if (!hostName.getName().toLowerCase().trim().contains(value.toLowerCase().trim())) {
                                filteredHostNames.add(hostName);
                            }
                        }
                        break;
                    case IS:
                        for (HostName hostName : hostNames) {
                            if (!hostName.getName().toLowerCase().trim().equals(value.toLowerCase().trim())) {
                                filteredHostNames.add(hostName);
                            }
                        }
                        break;
                    default:
                        ms_logger.debug("Filtering of host names not supported for this type of operator.");
                        break;

                }
            }
        }

        return filteredHostNames;
    }

    /**
     * The object is also the monitor waitForSonar waits on, so every wake-up synchronizes on this
     * instance.
     */
    private class Listener implements IServiceAvailabilityListener, IStateListener<Object> {
        public Listener() {
            final IProviderRegistry registry = SPILookup.getService(IProviderRegistry.class);
            registry.addServiceListener(this);

            // Check for existing installations
            for (final ISonarService service : registry.getServices(ISonarService.class)) {
                final IProvider provider = service.getProvider();

                if (provider.isLocal()) {
                    serviceInstalled(provider, service);
                }
            }
        }

        @Override
        public void serviceInstalled(IProvider provider, IProviderService service) {
            // We only want to communicate with local services
            if (m_sonarService == null && provider.isLocal() && service instanceof ISonarService) {
                service.addStateListener(this);

                if (IProviderService.State.ONLINE.equals(service.getState())) {
                    m_sonarService = (ISonarService) service;
                }
            }

            // Wake up waiting threads once a service has been set
            if (m_sonarService != null) {
                synchronized (this) {
                    this.notifyAll();
                }
            }
        }

        @Override
        public void serviceUninstalled(IProvider provider, IProviderService service) {
            // Nothing to do here
        }

        /**
         * Handle SONAR Service being brought online
         */
        @Override
        public void stateChanged(Object source) {
            // Ignore non-sonar services
            if (!(source instanceof ISonarService)) {
                return;
            }

            ISonarService sonarService = (ISonarService) source;

            // Any SONAR service reporting ONLINE replaces the current one.
            if (IProviderService.State.ONLINE.equals(sonarService.getState())) {
                m_sonarService = sonarService;

                // Wake up threads waiting for the service
                synchronized (this) {
                    this.notifyAll();
                }
            }
        }
    }

    /**
     * Block until a SONAR service is available
     */
    private void waitForSonar() {
        final Listener listener = new Listener();

        // The Listener constructor may already have set the service from an existing installation,
        // so this check comes after it is built.
        if (Objects.isNull(m_sonarService)) {
            synchronized (listener) {
                try {
                    while (Objects.isNull(m_sonarService)) {
                        listener.wait();
                    }
                } catch (InterruptedException e) {
                    // Returns with m_sonarService possibly still null.
                    ms_logger.error("Wait for Sonar service interrupted.");
                }
            }
        }
    }

    /**
     * Static, so it affects queries scheduled by every SonarTask from then on.
     */
    protected static void setMaxStartDelay(int delay) {
        MAX_START_DELAY = delay;
    }

    // Format a string for log output
    private static String formatLog(String msg, DiscoveryQuery query) {
        // Tags the message with the silo of the query's config.
        return LogUtils.format(msg, LogUtils.forSilo(query.getConfigID().getSiloID()));
    }
}
