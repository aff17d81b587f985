/*
 * Discovers a vSphere inventory and feeds it, round after round, into a shared results integrator
 * until the thread is interrupted or an error ends the task. The constructor connects at once.
 * integrate() registers a property-collector filter once and then runs populateResults, which
 * blocks. Each round pages VMs, hosts, folders, resource pools, clusters and datacenters from the
 * root folder inside one transaction, correlates them and commits, then queues site and
 * asset-group update events before sleeping for the poll interval. The continuation token and last
 * page live in fields across iterations; rounds are serialized by locking the integrator, and
 * waitForActivation() returns after the first round's cleanup.
 */
package com.belbeno.nexpose.discovery.vmware;

import com.google.common.base.Strings;
import com.belbeno.editions.LicensedOption;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.logging.handlers.ContextLogHandler;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.discovery.vmware.VMWareConstants;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaData;
import com.belbeno.nex.nsc.asset.discovery.vmware.VirtualCenterResultsIntegrator;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.scan.DiscoveryScan;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.assetgroups.AssetGroupUpdateManager;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.assetgroups.services.AssetCollectionEventType;
import com.belbeno.nexpose.assetgroups.services.DynamicAssetGroupEvent;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.discovery.DiscoveryPollFrequency;
import com.belbeno.nexpose.discovery.service.DiscoveryAssetServiceException;
import com.belbeno.nexpose.discovery.service.DiscoveryIntegratorException;
import com.belbeno.nexpose.discovery.service.IDiscoveryTask;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.site.service.DelaySiteEvent;
import com.belbeno.nexpose.site.service.DynamicSiteEvent;
import com.belbeno.util.PropertyUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.WaitOptions;

import java.net.SocketException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;

public class VirtualCenterTask implements IDiscoveryTask {
    /**
     * Fields are assigned before establishConnection runs because it reads m_discoveryConfig; a
     * failed connection surfaces here as DiscoveryIntegratorException, so no task is built without
     * a connection attempt.
     */
    public VirtualCenterTask(DiscoveryConfig discoveryConfig, VirtualCenterResultsIntegrator virtualCenterResultsIntegrator) throws DiscoveryIntegratorException {
        m_discoveryConfig = discoveryConfig;
        m_virtualCenterResultsIntegrator = virtualCenterResultsIntegrator;

        final ConfigID configID = discoveryConfig.getConfigID();
        final SiloID siloID = configID.getSiloID();
        
        // Every message logged by this task carries the silo, the config ID, the discovery config
        // and the endpoint address.
        m_contextLogHandler = new ContextLogHandler(
                SiloID.siloIDContext(siloID),
                LogContext.context("Discovery Config ID", configID),
                DiscoveryConfig.discoveryConfigContext(discoveryConfig),
                LogContext.context("Endpoint", discoveryConfig.getAddress())
        );

        establishConnection();
    }

    @Override
    public ConfigID call() {
        try {
            integrate();
        } catch (DiscoveryIntegratorException e) {
            m_contextLogHandler.error(LOGGER, "Stopping current virtual center task.", e);
        }
        return m_discoveryConfig.getConfigID();
    }

    @Override
    public DiscoveryConfig getDiscoveryConfig() {
        return m_discoveryConfig;
    }

    @Override
    public void waitForActivation() throws InterruptedException {
        // Blocks until populateResults reaches the finally block of its first round, whether that
        // round committed, rolled back or found nothing.
        m_activated.await();
    }

    @Override
    public void integrate() throws DiscoveryIntegratorException {
        try {
            if (m_filter == null) {
                m_filter = collectProperties();
            }
            populateResults();
        } catch (RemoteException e) {
            throw new DiscoveryIntegratorException(e);
        }
    }

    /**
     * Used by the constructor and by the reconnect loop; each call replaces m_vConnection with a
     * freshly authenticated connection. The password char array is turned into a String for the
     * connection constructor.
     */
    private void establishConnection() throws DiscoveryIntegratorException {
        try {
            //Create a connection and authenticate.
            m_vConnection = new VirtualCenterConnection(
                m_discoveryConfig.getAddress(),
                m_discoveryConfig.getUserName(),
                new String(m_discoveryConfig.getCredentials().getPassword()),
                null,
                m_discoveryConfig.getPort(),
                m_discoveryConfig.getProtocol()
            );
            // The same wait limits are set again on every reconnect: at most 100 object updates
            // and MAX_WAIT_SECONDS per wait.
            m_waitOptions.setMaxObjectUpdates(100);
            m_waitOptions.setMaxWaitSeconds(MAX_WAIT_SECONDS);
        } catch (DiscoveryAssetServiceException e) {
            throw new DiscoveryIntegratorException(e);
        }
    }

    /**
     * Registers a property filter with the server's property collector that starts at the root
     * folder, follows every traversal from traverseAllInventory and reports the seven property
     * specs; the false argument turns off partial updates. The returned reference is kept in
     * m_filter.
     */
    private ManagedObjectReference collectProperties() throws RemoteException {

        final VimPortType vimPort = m_vConnection.getService();
        final ServiceContent serviceContent = m_vConnection.getServiceContent();
        final ManagedObjectReference propertyCollector = serviceContent.getPropertyCollector();
        final ManagedObjectReference rootFolder = serviceContent.getRootFolder();

        final ObjectSpec objSpec = new ObjectSpec();
        objSpec.setObj(rootFolder);
        objSpec.setSkip(false);
        objSpec.setSelectSet(traverseAllInventory());

        final PropertySpec vmProperties = buildVMSpec();
        final PropertySpec folderProperties = buildFolderSpec();
        final PropertySpec resourcePoolProperties = buildResourcePoolSpec();
        final PropertySpec clusterProperties = buildClusterComputeResourceSpec();
        final PropertySpec computeProperties = buildComputeResourceSpec();
        final PropertySpec datacenterProperties = buildDatacenterSpec();
        final PropertySpec hostSystemProperties = buildHostSpec();

        final PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
        propertyFilterSpec.setObjectSet(new ObjectSpec[] { objSpec });
        propertyFilterSpec.setPropSet(new PropertySpec[] { vmProperties,
                folderProperties, resourcePoolProperties, clusterProperties,
                computeProperties, datacenterProperties, hostSystemProperties });

        return vimPort.createFilter(propertyCollector, propertyFilterSpec, false);
    }

    /**
     * Builds the same root-folder spec as collectProperties but only returns it as a one-element
     * array for retrievePropertiesEx, so nothing is created on the server. It reads the current
     * connection's root folder, so it reflects whichever connection exists when called.
     */
    private PropertyFilterSpec[] buildPropertyFilterSpec() {
        final ManagedObjectReference rootFolder = m_vConnection.getServiceContent().getRootFolder();

        final ObjectSpec objSpec = new ObjectSpec();
        objSpec.setObj(rootFolder);
        objSpec.setSkip(false);
        objSpec.setSelectSet(traverseAllInventory());

        final PropertySpec vmProperties = buildVMSpec();
        final PropertySpec folderProperties = buildFolderSpec();
        final PropertySpec resourcePoolProperties = buildResourcePoolSpec();
        final PropertySpec clusterProperties = buildClusterComputeResourceSpec();
        final PropertySpec computeProperties = buildComputeResourceSpec();
        final PropertySpec datacenterProperties = buildDatacenterSpec();
        final PropertySpec hostSystemProperties = buildHostSpec();

        final PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
        propertyFilterSpec.setObjectSet(new ObjectSpec[] { objSpec });
        propertyFilterSpec.setPropSet(new PropertySpec[] { vmProperties,
                folderProperties, resourcePoolProperties, clusterProperties,
                computeProperties, datacenterProperties, hostSystemProperties });

        return new PropertyFilterSpec[] { propertyFilterSpec };
    }

    /**
     * Each TraversalSpec gets a name, and the SelectionSpecs inside other specs point to it by
     * that exact string, so renaming one side breaks the walk. Example: root folder, then
     * visitFolders over childEntity to a Datacenter, then dcToHf to its host folder and
     * visitFolders again to a ComputeResource; from there crToH reaches hosts and HToVm their VMs,
     * while crToRp reaches the root pool, rpToRp nested pools and rpToVm their VMs. No spec
     * follows a datacenter's VM folder.
     */
    private SelectionSpec[] traverseAllInventory() {
        final TraversalSpec resourcePoolTraversalSpec = new TraversalSpec(null,
                null, null,
                "ResourcePool",
                VMWareConstants.VMWareAttribute.RESOURCE_POOL_ATTR.toString(),
                Boolean.FALSE,
                new SelectionSpec[] { new SelectionSpec(null, null, "rpToRp"),
                        new SelectionSpec(null, null, "rpToVm") });
        // Names are set after construction; this string is the one that rpToRp references in this
        // spec and in crToRp resolve to, which makes resource-pool nesting recursive to any depth.
        resourcePoolTraversalSpec.setName("rpToRp");

        final TraversalSpec resourcePoolVmTraversalSpec = new TraversalSpec(
                null,
                null,
                null,
                "ResourcePool",
                "vm", Boolean.FALSE,
                new SelectionSpec[] {});
        resourcePoolVmTraversalSpec.setName("rpToVm");

        final TraversalSpec computeResourceRpTraversalSpec = new TraversalSpec(
                null,
                null,
                null,
                "ComputeResource",
                VMWareConstants.VMWareAttribute.RESOURCE_POOL_ATTR.toString(),
                Boolean.FALSE,
                new SelectionSpec[] { new SelectionSpec(null, null, "rpToRp"),
                        new SelectionSpec(null, null, "rpToVm") });
        computeResourceRpTraversalSpec.setName("crToRp");

        final TraversalSpec computeResourceHostTraversalSpec = new TraversalSpec(
                null,
                null,
                null,
                "ComputeResource",
                VMWareConstants.VMWareAttribute.HOST_ATTR.toString(), 
                Boolean.FALSE,
                new SelectionSpec[] {});
        computeResourceHostTraversalSpec.setName("crToH");

        final TraversalSpec datacenterHostTraversalSpec = new TraversalSpec(
                null,
                null,
                null,
                "Datacenter",
                VMWareConstants.VMWareAttribute.HOST_FOLDER_ATTR.toString(), 
                Boolean.FALSE,
                new SelectionSpec[] { new SelectionSpec(null, null,
                        "visitFolders") });
        datacenterHostTraversalSpec.setName("dcToHf");

        final TraversalSpec hostVmTraversalSpec = new TraversalSpec(null,
                null, null, "HostSystem",
                "vm", Boolean.FALSE,
                new SelectionSpec[] { new SelectionSpec(null, null, "visitFolders") });
        // HostSystem.vm is followed and then visitFolders is offered, which only matches when the
        // reached object is a Folder.
        hostVmTraversalSpec.setName("HToVm");

        // The folder spec lists itself, so folders nest to any depth, and it offers every entry
        // point so that any object type found under a folder can be expanded further.
        final TraversalSpec visitFolderTraversalSpec = new TraversalSpec(
                null,
                null,
                null,
                "Folder",
                VMWareConstants.VMWareAttribute.CHILD_ENTITY_ATTR.toString(), 
                Boolean.FALSE,
                new SelectionSpec[] {
                        new SelectionSpec(null, null, "visitFolders"),
                        new SelectionSpec(null, null, "dcToHf"),
                        new SelectionSpec(null, null, "crToH"),
                        new SelectionSpec(null, null, "crToRp"),
                        new SelectionSpec(null, null, "HToVm"),
                        new SelectionSpec(null, null, "rpToVm") });
        visitFolderTraversalSpec.setName("visitFolders");

        // All seven specs must be in the select set so the name references resolve; the root
        // object is a Folder, so visitFolders is the one that matches it first.
        return new SelectionSpec[] { visitFolderTraversalSpec,
                datacenterHostTraversalSpec, computeResourceHostTraversalSpec,
                computeResourceRpTraversalSpec, resourcePoolTraversalSpec,
                hostVmTraversalSpec, resourcePoolVmTraversalSpec };
    }

    /**
     * Each build method pairs a managed object type string with the attribute paths the server
     * returns for objects of that type; the type strings must match vSphere type names exactly or
     * that type contributes no properties.
     */
    private PropertySpec buildHostSpec() {
        final PropertySpec hostSysProperties = new PropertySpec();
        hostSysProperties.setType("HostSystem");

        hostSysProperties.setPathSet(new String[] {
                VMWareConstants.VMWareAttribute.NAME_ATTR.toString(),
                VMWareConstants.VMWareAttribute.PARENT_ATTR.toString(),
                VMWareConstants.VMWareAttribute.CONFIG_HOST_ATTR.toString() });

        return hostSysProperties;
    }

    /**
     * Datacenters report both their host and VM folder references, although only the host folder
     * is traversed.
     */
    private PropertySpec buildDatacenterSpec() {
        final PropertySpec datacenterProperties = new PropertySpec();
        datacenterProperties.setType("Datacenter");

        datacenterProperties.setPathSet(new String[] {
                VMWareConstants.VMWareAttribute.NAME_ATTR.toString(),
                VMWareConstants.VMWareAttribute.PARENT_ATTR.toString(),
                VMWareConstants.VMWareAttribute.HOST_FOLDER_ATTR.toString(),
                VMWareConstants.VMWareAttribute.VM_FOLDER_ATTR.toString() });

        return datacenterProperties;
    }

    /**
     * Clusters and plain compute resources are given separate specs, each reporting only name and
     * parent.
     */
    private PropertySpec buildClusterComputeResourceSpec() {
        final PropertySpec computeResourceProperties = new PropertySpec();
        computeResourceProperties.setType("ClusterComputeResource");

        computeResourceProperties.setPathSet(new String[] {
                VMWareConstants.VMWareAttribute.NAME_ATTR.toString(),
                VMWareConstants.VMWareAttribute.PARENT_ATTR.toString() });

        return computeResourceProperties;
    }

    private PropertySpec buildComputeResourceSpec() {
        final PropertySpec computeResourceProperties = new PropertySpec();
        computeResourceProperties.setType("ComputeResource");

        computeResourceProperties.setPathSet(new String[] {
                VMWareConstants.VMWareAttribute.NAME_ATTR.toString(),
                VMWareConstants.VMWareAttribute.PARENT_ATTR.toString() });

        return computeResourceProperties;
    }

    private PropertySpec buildResourcePoolSpec() {
        final PropertySpec resourceProperties = new PropertySpec();
        resourceProperties.setType("ResourcePool");

        resourceProperties.setPathSet(new String[] {
                VMWareConstants.VMWareAttribute.NAME_ATTR.toString(),
                VMWareConstants.VMWareAttribute.PARENT_ATTR.toString(),
                VMWareConstants.VMWareAttribute.RESOURCE_POOL_ATTR.toString() });

        return resourceProperties;
    }

    private PropertySpec buildFolderSpec() {
        final PropertySpec folderProperties = new PropertySpec();
        folderProperties.setType("Folder");

        folderProperties.setPathSet(new String[] {
                VMWareConstants.VMWareAttribute.NAME_ATTR.toString(),
                VMWareConstants.VMWareAttribute.PARENT_ATTR.toString(),
                VMWareConstants.VMWareAttribute.CHILD_ENTITY_ATTR.toString() });

        return folderProperties;
    }

    /**
     * VMs report config name, resource pool and runtime host references instead of name and
     * parent, plus guest OS, IP address and power state.
     */
    private PropertySpec buildVMSpec() {
        final PropertySpec vmSpec = new PropertySpec();
        vmSpec.setType("VirtualMachine");

        vmSpec.setPathSet(new String[] {
                VMWareConstants.VMWareAttribute.CONFIG_NAME_ATTR.toString(),
                VMWareConstants.VMWareAttribute.RESOURCE_POOL_ATTR.toString(),
                VMWareConstants.VMWareAttribute.OS_ATTR.toString(),
                VMWareConstants.VMWareAttribute.IP_ADDRESS_ATTR.toString(),
                VMWareConstants.VMWareAttribute.RUNTIME_HOST_ATTR.toString(),
                VMWareConstants.VMWareAttribute.RUNTIME_POWERSTATE_ATTR.toString() });

        return vmSpec;
    }

    /**
     * Runs the polling loop until interruption or an exception, then destroys the filter and
     * closes the connection on both exit paths. Each outer iteration is one full round: license
     * check, paged retrieval under the integrator lock, commit or rollback with events, then
     * sleep.
     */
    private void populateResults() throws DiscoveryIntegratorException {
        final ManagedObjectReference propCollector = m_vConnection.getServiceContent().getPropertyCollector();
        final PropertyFilterSpec[] propertyFilterSpecs = buildPropertyFilterSpec();

        final RetrieveOptions ropts = new RetrieveOptions();
        // Caps each page at 100 objects. Example: 250 objects come back as pages of 100, 100 and
        // 50, and the last page carries no token, which ends the round.
        ropts.setMaxObjects(100);

        // Declared outside the loop so that together with m_version it tells the next retrieval
        // whether to start fresh or continue a token.
        boolean isFirstRetrieve = true;

        // Built-in VM metadata fields whose asset groups are looked up after a commit so that
        // dynamic groups using them get re-evaluated.
        final List properties = new ArrayList<>();
        properties.add(BuiltInMetaData.VASSET_RESOURCE_POOL_PATH);
        properties.add(BuiltInMetaData.VASSET_CLUSTER);
        properties.add(BuiltInMetaData.VASSET_HOST_NAME);
        properties.add(BuiltInMetaData.VASSET_POWER_STATE);
        properties.add(BuiltInMetaData.VASSET_DATACENTER);

        final SiloID siloID = m_discoveryConfig.getConfigID().getSiloID();

        try {
            pollLoop:
            while (true) {
                // Checked at the start of every round, so losing the virtualization license ends
                // the task on the next round.
                if (!SiloFeatureSet.getSiloFeatureSet(m_discoveryConfig.getConfigID().getSiloID()).isLicensedOption(LicensedOption.VIRTUALIZATION)) {
                    throw new DiscoveryIntegratorException("The product is not licensed for Virtualization.");
                }

                // Per-round flags: reconnected skips the sleep, and okToCommit decides in the
                // finally block between commit and rollback of transactionStatus.
                boolean reconnected = false;
                DiscoveryScan discoveryScan = null;
                TransactionStatus transactionStatus = null;
                boolean okToCommit = false;

                // Tasks sharing one integrator take turns, so their transactions and scans never
                // interleave.
                synchronized (m_virtualCenterResultsIntegrator) {
                    try {
                        long startTime = System.currentTimeMillis();

                        int objectCount = 0;
                        // Page through the inventory until the server returns no continuation token.
                        while (true) {
                            // Interruption is checked before and after each remote call; leaving
                            // by break pollLoop still runs the finally block below, which rolls
                            // back an unfinished scan.
                            if (Thread.currentThread().isInterrupted()) {
                                break pollLoop;
                            }

                            if (null != m_vConnection) {
                                // First page of a round uses retrievePropertiesEx; later pages
                                // continue with the stored token; with no token the flag is reset
                                // so the next pass starts over.
                                if (isFirstRetrieve) {
                                    m_result = m_vConnection.getService().retrievePropertiesEx(propCollector, propertyFilterSpecs, ropts);
                                    isFirstRetrieve = false;
                                } else if (!Strings.isNullOrEmpty(m_version)) {
                                    m_result = m_vConnection.getService().continueRetrievePropertiesEx(propCollector, m_version);
                                } else {
                                    isFirstRetrieve = true;
                                }

                                if (Thread.currentThread().isInterrupted()) {
                                    break pollLoop;
                                }
                            }

                            if (m_result != null && null != m_result.getObjects()) {
                                // A single returned object carrying a missing set is read as a
                                // lost session and routed to the reconnect handling below.
                                if (m_result.getObjects().length == 1 && null != m_result.getObjects(0).getMissingSet()) {
                                    m_contextLogHandler.warn(LOGGER, "Session was not authenticated. This is likely caused by killing the session remotely.");
                                    throw new VirtualCenterAuthenticationException(
                                        "Session was not authenticated. This is likely caused by killing the session remotely."
                                    );
                                }

                                // The transaction, scan and VirtualCenter root node are opened on
                                // the first non-empty page, so a round that returns nothing opens
                                // no transaction and has nothing to commit or roll back.
                                if (null == discoveryScan) {
                                    transactionStatus = m_virtualCenterResultsIntegrator.beginTransaction();
                                    discoveryScan = m_virtualCenterResultsIntegrator.newDiscoveryScan();
                                    m_virtualCenterResultsIntegrator.createRootNode(discoveryScan, "VirtualCenter");
                                }

                                // Each page goes into the same scan as a one-element array.
                                m_virtualCenterResultsIntegrator.integrate(new Object[] { m_result }, discoveryScan);

                                objectCount += m_result.getObjects().length;

                                // Storing the token lets the next inner pass fetch the following
                                // page.
                                m_version = m_result.getToken();
                            }

                            // No result or no token marks the last page: state is reset so the
                            // next round begins with a fresh retrieve, and only a round that
                            // opened a scan is correlated and marked for commit.
                            if (null == m_result || null == m_result.getToken()) {
                                isFirstRetrieve = true;
                                m_version = "";

                                if (null != discoveryScan) {
                                    m_contextLogHandler.debug(
                                            LOGGER,
                                            LogMessageBuilder.log("Retrieved {} objects from vCenter.").withDuration(startTime).with(ScanID.scanIDContext(discoveryScan.getScanID())),
                                            objectCount
                                    );

                                    m_virtualCenterResultsIntegrator.correlate(discoveryScan);

                                    okToCommit = true;
                                }

                                break;
                            }
                        }
                    } catch (RemoteException | VirtualCenterAuthenticationException e) {
                        // Socket-caused remote failures and lost sessions lead to reconnection;
                        // any other remote failure is logged and ends the task.
                        if ((e.getCause() instanceof SocketException) | (e instanceof VirtualCenterAuthenticationException)) {
                            if (!Thread.currentThread().isInterrupted()) {
                                // Resetting the paging state makes the round after reconnection
                                // start with a full retrieve, and clearing okToCommit makes the
                                // finally block roll back the partial scan.
                                isFirstRetrieve = true;
                                m_version = "";

                                okToCommit = false;

                                boolean reconnectedSuccessfully = false;

                                // Attempts run from 1 to RETRY_ATTEMPTS; a success marks
                                // reconnected, so the next round starts without the poll sleep.
                                for (int i = 1; i < RETRY_ATTEMPTS + 1; ++i) {
                                    m_contextLogHandler.info(LOGGER, "Reconnection attempt {} of {}.", i, RETRY_ATTEMPTS);

                                    try {
                                        establishConnection();

                                        reconnectedSuccessfully = true;
                                        reconnected = true;

                                        m_contextLogHandler.info(LOGGER, "Reconnection attempt {} of {} was successful.", i, RETRY_ATTEMPTS);

                                        break;
                                    } catch (Exception e1) {
                                        // The last failed attempt throws at once without sleeping,
                                        // wrapping the original connection failure rather than the
                                        // reconnect error.
                                        if (i >= RETRY_ATTEMPTS) {
                                            m_contextLogHandler.warn(LOGGER, "Failed to reconnect after {} tries.", i);

                                            throw new DiscoveryIntegratorException(e);
                                        }

                                        try {
                                            final int delayMinutes;

                                            // Waits grow with the attempt: 1, 2, 3, then 5
                                            // minutes. With the default of 5 attempts the sleeps
                                            // are 1, 2, 3 and 5 minutes, 11 in all, before attempt
                                            // 5 fails and throws.
                                            switch (i) {
                                                case 1:
                                                    delayMinutes = 1;
                                                    break;

                                                case 2:
                                                case 3:
                                                    delayMinutes = i;
                                                    break;

                                                default:
                                                    delayMinutes = 5;
                                                    break;
                                            }

                                            m_contextLogHandler.warn(LOGGER, "Reconnection attempt {} of {} failed. Trying again in {} minute(s).", i, RETRY_ATTEMPTS, delayMinutes);

                                            // Minutes times a one-minute value in milliseconds;
                                            // being interrupted during the wait ends the task with
                                            // an exception.
                                            Thread.sleep(delayMinutes * RETRY_ATTEMPT_DELAY);
                                        } catch (InterruptedException e2) {
                                            throw new DiscoveryIntegratorException(e);
                                        }
                                    }
                                }

                                if (!reconnectedSuccessfully) {
                                    throw new DiscoveryIntegratorException("The vSphere connection has been interrupted. Contact your vSphere administrator to resume the connection.");
                                }
                            } else {
                                // Interrupted while failing: leave the loop quietly and let the
                                // normal cleanup run.
                                break pollLoop;
                            }
                        } else {
                            m_contextLogHandler.warn(LOGGER, "The vSphere connection is unable to retrieve data.", e);

                            throw new DiscoveryIntegratorException(e);
                        }
                    } catch (Exception e) {
                        // Catches failures from the try body other than the ones above, such as
                        // integrator errors, and wraps them.
                        throw new DiscoveryIntegratorException(e);
                    } finally {
                        // Commits only a round that reached correlate; an interrupted, failed or
                        // reconnecting round is rolled back. Event failures after a commit are
                        // logged and do not stop polling.
                        if (null != transactionStatus) {
                            if (okToCommit) {
                                m_virtualCenterResultsIntegrator.commitTransaction(transactionStatus);

                                try {
                                    final DynamicSiteEvent dynamicSiteEvent = new DynamicSiteEvent(siloID);
                                    // Queues a delayed dynamic-site event for the silo so sites
                                    // can react to the new inventory.
                                    NexsharedAvoidUsingMeBeanProvider.getSiteService().addSiteEvent(new DelaySiteEvent(dynamicSiteEvent, 50));
                                } catch (Exception e) {
                                    m_contextLogHandler.error(LOGGER, "Unable to push a dynamic site event.", e);
                                }

                                try {
                                    // Looks up asset groups tied to the VM metadata fields, copies
                                    // their IDs into a list and queues one UPDATE_DAG event for
                                    // them.
                                    final Callable<Void> assetGroupTask = new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            final IAssetGroupService assetGroupService = NexsharedAvoidUsingMeBeanProvider.getAssetGroupService();
                                            final AssetGroupUpdateManager assetGroupUpdateManager = NexsharedAvoidUsingMeBeanProvider.getAssetGroupUpdateManager();

                                            final Collection<AssetGroupID> assetGroups = assetGroupService.getAssetGroupIDs(properties, null);
                                            final List<AssetGroupID> affectedAssetGroupIDs = new ArrayList<>();

                                            for (final AssetGroupID assetGroupID : assetGroups) {
                                                affectedAssetGroupIDs.add(assetGroupID);
                                            }

                                            assetGroupUpdateManager.addAssetGroupEvent(new DynamicAssetGroupEvent(siloID, affectedAssetGroupIDs, AssetCollectionEventType.UPDATE_DAG));

                                            return null;
                                        }
                                    };
                                    // Runs under the silo's admin context and waits for
                                    // completion; Throwable is caught so nothing escapes the
                                    // finally block.
                                    new AdminSiloTask("Virtual center task update asset groups", siloID, assetGroupTask).runSynchronously();
                                } catch (Throwable t) {
                                    m_contextLogHandler.error(LOGGER, "Unable to push a dynamic asset groups event.", t);
                                }
                            } else {
                                m_virtualCenterResultsIntegrator.rollbackTransaction(transactionStatus);
                            }
                        }

                        // Called after every round; only the first has an effect on a latch of
                        // count 1.
                        m_activated.countDown();
                    }
                }

                try {
                    // The poll interval comes from DiscoveryPollFrequency, given the property
                    // name, a minimum of 5 and minutes. Interruption while sleeping leaves the
                    // loop and goes to normal cleanup.
                    if (!reconnected) {
                        Thread.sleep(DiscoveryPollFrequency.getPollFrequency(
                            VM_POLL_FREQUENCY_MINUTES_PROPERTY, MIN_VM_POLL_FREQUENCY_MINUTES, TimeUnit.MINUTES
                        ));
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        } catch (Throwable e) {
            // Cleanup failures are suppressed so the original throwable is the one rethrown; this
            // rethrow compiles because the caught variable is never reassigned, so only the try
            // block's exception types can escape.
            try {
                m_vConnection.getService().destroyPropertyFilter(m_filter);
            } catch (Exception e1) {
                // Intentionally suppressed.
            } finally {
                try {
                    m_vConnection.close();
                } catch (Exception e1) {
                    // Intentionally suppressed.
                }
            }

            throw e;
        }

        // Reached on normal exit, that is after interruption: the server-side filter is removed
        // and the connection closed, each step ignoring its own failures.
        try {
            m_vConnection.getService().destroyPropertyFilter(m_filter);
        } catch (Exception e) {
            // Intentionally suppressed.
        } finally {
            try {
                m_vConnection.close();
            } catch (Exception e) {
                // Intentionally suppressed.
            }
        }
    }

    private final DiscoveryConfig m_discoveryConfig;
    /**
     * Replaced on every reconnect.
     */
    private VirtualCenterConnection m_vConnection;
    /**
     * Created once by integrate and destroyed on exit from populateResults.
     */
    private ManagedObjectReference m_filter = null;
    /**
     * Continuation token of the last page; an empty string means there is none.
     */
    private String m_version = "";
    private final WaitOptions m_waitOptions = new WaitOptions();
    /**
     * Last page returned; kept between inner iterations.
     */
    private RetrieveResult m_result = null;
    private static final Integer MAX_WAIT_SECONDS = 300;

    /**
     * Also the lock that serializes rounds across tasks sharing it.
     */
    protected VirtualCenterResultsIntegrator m_virtualCenterResultsIntegrator;
    /**
     * Count of one, released after the first round.
     */
    private final CountDownLatch m_activated = new CountDownLatch(1);

    private static final String RETRY_ATTEMPTS_PROPERTY = "com.belbeno.discovery.vmware.retry.attempts";
    private static final int DEFAULT_RETRY_ATTEMPTS = 5;
    private static final int MIN_RETRY_ATTEMPTS = 1;
    /**
     * Read once when the class loads; bounded from 1 to Integer.MAX_VALUE, default 5.
     */
    private static final int RETRY_ATTEMPTS = PropertyUtils.getInteger(
        RETRY_ATTEMPTS_PROPERTY, MIN_RETRY_ATTEMPTS, Integer.MAX_VALUE, DEFAULT_RETRY_ATTEMPTS, null
    );

    /**
     * One minute in milliseconds, multiplied by the per-attempt delay in minutes.
     */
    private static final long RETRY_ATTEMPT_DELAY = 60000;

    private static final int MIN_VM_POLL_FREQUENCY_MINUTES = 5;
    private static final String VM_POLL_FREQUENCY_MINUTES_PROPERTY = "com.belbeno.discovery.vmware.poll.frequency.minutes";

    private final ContextLogHandler m_contextLogHandler;
    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualCenterTask.class);
}
