/*
 * Feeds DHCP-observed assets into node storage and the discovery asset hierarchy. initialize
 * reuses the discovery scan already recorded for a config or starts a new one, and makes sure a
 * root discovery asset exists in m_rootDiscoveryAsset. integrate needs that field set first,
 * because every asset it saves is attached under the root. For each incoming asset it correlates
 * against nodes of the scan, deletes the discovery assets of any match, creates a fresh node with
 * its IP, MAC and host names, and saves a new discovery asset linked to the root. The correlation
 * matcher is rebuilt whenever the prefer-IP system property changes.
 */
package com.belbeno.nexpose.discovery.dhcp;

import static com.belbeno.contracts.Contracts.nonNullValue;
import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.nexpose.discovery.dhcp.DHCPConstants.DHCP_HOST_NAME;
import static com.belbeno.nexpose.discovery.dhcp.DHCPConstants.DHCP_ROOT;

import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.domain.node.NodeRepository;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.nsc.asset.CorrelationAttributes;
import com.belbeno.nex.nsc.asset.correlation.Correlation;
import com.belbeno.nex.nsc.asset.correlation.CorrelationMatcher;
import com.belbeno.nex.nsc.asset.correlation.settings.CorrelationSettings;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigBuilder;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.discovery.DiscoveryAsset;
import com.belbeno.nexpose.discovery.DiscoveryAssetRepository;
import com.belbeno.nexpose.discovery.DiscoveryIntegrator;
import com.belbeno.nexpose.discovery.repo.DiscoveryAssetRepositoryException;
import com.belbeno.nexpose.discovery.service.DiscoveryIntegratorException;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.scan.DiscoveryScan;
import com.belbeno.nexpose.scan.repo.ScanRepositoryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Provides a discovery integrator for DHCP that writes assets to the node
 * struct.
 */
public class DHCPIntegrator extends DiscoveryIntegrator {

    /**
     * Replaced by constructCorrelationMatcher each time the weighting flips; m_preferIP records
     * which weighting is currently built.
     */
    private CorrelationMatcher m_correlationMatcher;
    private boolean m_preferIP;
    /**
     * The three active weights add up to 1.0 (0.16 + 0.35 + 0.49).
     */
    private static final double IP_WEIGHT = 0.16;
    private static final double MAC_WEIGHT = 0.35;
    private static final double HOST_WEIGHT = 0.49;
    private static final double UNIQUE_ID_WEIGHT = 0;
    private static final double VMID_WEIGHT = 0;
    private static final double IP_PARTIAL_DEDUCTION = 0;
    private static final double MAC_PARTIAL_DEDUCTION = 0;
    private static final double HOST_PARTIAL_DEDUCTION = 0;
    private static final double UNIQUE_ID_PARTIAL_DEDUCTION = 0;
    private static final double VMID_PARTIAL_DEDUCTION = 0;
    /**
     * Works out to min(0.16, min(0.35, 0.49)) = 0.16, the smallest of the three active weights.
     */
    private static final double THRESHOLD = Math.min(IP_WEIGHT, Math.min(MAC_WEIGHT, HOST_WEIGHT));
    private static final String TRUE = "true";
    private static final String PREFER_IP = "com.belbeno.nsc.dhcp.prefer.ip";
    private final NodeRepository m_nodeRepository;
    private final DiscoveryAssetRepository m_discoveryAssetRepository;
    private DiscoveryAsset m_rootDiscoveryAsset;

    public DHCPIntegrator(DataStoreManager siloDataStoreManager, NodeRepository nodeRepository, DiscoveryAssetRepository discoveryAssetRepository)
            throws DiscoveryIntegratorException {
        super(siloDataStoreManager, false);
        m_nodeRepository = nodeRepository;
        m_discoveryAssetRepository = discoveryAssetRepository;
        // Starts with the default weighting (IP 0.16, host 0.49), which matches m_preferIP's
        // initial false.
        constructCorrelationMatcher(IP_WEIGHT, HOST_WEIGHT);
    }

    public ScanID initialize(final DiscoveryConfig config) throws DiscoveryIntegratorException {
        final ScanID discoveryScanID = getDiscoveryScanID(config.getConfigID());
        // A non-null ID means this config already has a discovery scan, so that scan is reused
        // instead of starting a new one.
        if (discoveryScanID != null) {
            Callable<Void> callable = () -> {
                // Looks up a stored root asset for the config; a new root is created and saved
                // only when the lookup leaves the field null.
                DiscoveryConfig discoveryConfig = setRootDiscoveryAsset(config);
                if (m_rootDiscoveryAsset == null) {
                    createRootDiscoveryAsset(discoveryConfig, discoveryScanID);
                    m_discoveredAssetRepo.createDiscoveredAsset(m_rootDiscoveryAsset);
                    Node rootNode = new Node(m_rootDiscoveryAsset.getNodeID());
                    rootNode.setUniqueID(m_rootDiscoveryAsset.getUniqueID(), null);
                    m_discoveredAssetRepo.updateDiscoveredAssetHierarchy(rootNode);
                }
                return null;
            };
            // runCallable only logs failures, so errors inside this lambda never reach the caller
            // and the existing scan ID is returned regardless.
            runCallable(config.getConfigID().getSiloID(), callable);
            return discoveryScanID;
        }

        final ScanID scanID = newDiscoveryScan(config).getScanID();
        Callable<Void> callable = () -> {
            createRootDiscoveryAsset(config, scanID);
            return null;
        };
        runCallable(config.getConfigID().getSiloID(), callable);
        // The root has been built by the synchronous silo task above, so its node ID can be read
        // here.
        NodeID nodeID = m_rootDiscoveryAsset.getNodeID();

        // Unlike the reuse branch, the root is saved outside the silo task here, and repository
        // failures are rethrown to the caller.
        try {
            m_discoveredAssetRepo.createDiscoveredAsset(m_rootDiscoveryAsset);
            Node rootDiscoveryAssetNode = new Node(nodeID);
            rootDiscoveryAssetNode.setUniqueID(m_rootDiscoveryAsset.getUniqueID(), null);
            m_discoveredAssetRepo.updateDiscoveredAssetHierarchy(rootDiscoveryAssetNode);
        } catch (DiscoveryAssetRepositoryException e) {
            DEFAULT_LOGGER.error("Could not save root node to the discovery asset table");
            throw new DiscoveryIntegratorException(e);
        }
        return scanID;
    }

    @Override
    public void integrate(Object[] data, DiscoveryScan scan) throws DiscoveryIntegratorException {
        // Expects data[0] to be the Asset and data[1] its Long timestamp; any other layout fails
        // the casts.
        final Asset asset = (Asset) data[0];
        Long timestamp = (Long) data[1];
        ScanID scanID = scan.getScanID();
        Correlation correlation = correlate(asset, scanID);
        // A match means the asset was seen before: its discovery assets are deleted by node ID so
        // the record created below replaces them rather than duplicating them.
        if (!correlation.isNewAsset()) {
            CorrelationAttributes existingAsset = correlation.getAsset();
            Collection<NodeID> nodeIDs = new ArrayList<>();
            nodeIDs.add(new NodeID((Long) existingAsset.getID().getID()));
            m_discoveryAssetRepository.deleteDiscoveredAssetsByNodeIDs(nodeIDs);
            DEFAULT_LOGGER.debug("Replacing existing discovery asset using: {}", asset);
        }
        AssetAssessment aa = new AssetAssessment(asset);
        // Start and end are both the single observation timestamp.
        aa.setAssetAssessmentStartTime(timestamp);
        aa.setAssetAssessmentEndTime(timestamp);
        // A new node is created on every call, whether or not the asset matched an existing one.
        final NodeID nodeID = m_nodeRepository.createNode(aa, scanID);
        if (asset.getIP() != null) {
            m_nodeRepository.newNodeIPAddress(nodeID, asset.getIP());
        }
        if (asset.getMAC() != null) {
            m_nodeRepository.newNodeMACAddress(nodeID, asset.getMAC());
        }
        if (asset.getHostNames() != null && !asset.getHostNames().isEmpty()) {
            m_nodeRepository.newNodeHostNames(nodeID, asset.getHostNames());
        }
        DiscoveryAsset discoveryAsset = convertToDiscoveryAsset(asset, nodeID);
        Node discoveryAssetNode = new Node(nodeID);
        discoveryAssetNode.setUniqueID(discoveryAsset.getUniqueID(), null);
        // Links the asset under the root; this needs initialize to have set m_rootDiscoveryAsset
        // beforehand.
        discoveryAssetNode.addDiscoveredParent(m_rootDiscoveryAsset.getUniqueID());
        try {
            m_discoveredAssetRepo.createDiscoveredAsset(discoveryAsset);
            m_discoveredAssetRepo.updateDiscoveredAssetHierarchy(discoveryAssetNode);
            // Leaf correlation runs over the whole scan after each single insertion.
            m_discoveredAssetRepo.correlateLeafNodes(scan.getScanID());
        } catch (DiscoveryAssetRepositoryException e) {
            DEFAULT_LOGGER.error("Could not save " + discoveryAsset + " to the database");
            throw new DiscoveryIntegratorException(e);
        }
    }

    /**
     * Returns null when no scan is recorded for the config, which initialize treats as a first
     * run.
     */
    public ScanID getDiscoveryScanID(ConfigID configID) throws DiscoveryIntegratorException {
        try {
            return m_scanRepo.getDiscoveryScanID(configID);
        } catch (ScanRepositoryException e) {
            throw new DiscoveryIntegratorException(e);
        }
    }

    /**
     * Correlates the incoming asset against the nodes of the discovery scan
     * that match its ip, mac or first host name.
     * 
     * @param asset Incoming device
     * @param discoveryScanID the discovery scan to search
     * @return the correlation result
     */
    private Correlation correlate(Asset asset, ScanID discoveryScanID) {
        // Fails immediately on a null asset, before any of its fields are read.
        CorrelationAttributes disco = new CorrelationAttributes(nonNullValue(asset, "asset"));
        // Only the first host name in iteration order takes part in correlation, the same one
        // convertToDiscoveryAsset stores as the name.
        HostName hostName = asset.getHostNames() != null && !asset.getHostNames().isEmpty()
                ? (HostName) asset.getHostNames().iterator().next() : null;
        Collection nodes = m_nodeRepository.getNodesByScanAndSearchCriteria(discoveryScanID, asset.getIP(), asset.getMAC(), hostName);
        CorrelationMatcher matcher;
        // The property is read on every call, so the preference can change while the system runs,
        // and the value must be exactly "true".
        String preferIP = System.getProperty(PREFER_IP);
        // swap the ip and host name weights when ip matches are preferred
        if (preferIP != null && preferIP.equals(TRUE)) {
            // The matcher is rebuilt only when the preference changes. For example, once the
            // property becomes "true", IP is weighted 0.49 and host 0.16, with MAC staying at
            // 0.35.
            if (!m_preferIP) {
                constructCorrelationMatcher(HOST_WEIGHT, IP_WEIGHT);
                m_preferIP = true;
            }
        } else {
            if (m_preferIP) {
                constructCorrelationMatcher(IP_WEIGHT, HOST_WEIGHT);
                m_preferIP = false;
            }
        }
        matcher = m_correlationMatcher;
        return matcher.findCorrelation(disco, nodes);
    }

    /**
     * Runs the callable synchronously in the given silo under the task name "dhcp". Any Throwable
     * is logged and swallowed, so callers cannot tell success from failure.
     */
    private void runCallable(SiloID siloID, Callable<Void> runnable) {
        try {
            AdminSiloTask<Void> siloTask = new AdminSiloTask<>("dhcp", siloID, runnable);
            siloTask.runSynchronously();
        } catch (Throwable t) {
            DEFAULT_LOGGER.error(t.getLocalizedMessage(), t);
        }
    }

    /**
     * Sets m_rootDiscoveryAsset to the first stored asset for the config whose name attribute is
     * DHCP_ROOT, and returns a copy of the config whose asset criteria select DHCP_ROOT assets.
     */
    private DiscoveryConfig setRootDiscoveryAsset(DiscoveryConfig config) throws DiscoveryIntegratorException {
        SearchCriteria searchCriteria = DHCPConstants.getDHCPRootCriteria();
        DiscoveryConfigBuilder discoveryConfigBuilder = DiscoveryConfigBuilder.newInstance().seedWith(config);
        discoveryConfigBuilder.setAssetCriteria(searchCriteria);
        try {
            for (DiscoveryAsset discoveryAsset : m_discoveryAssetRepository.getAllDiscoveredAssets(config)) {
                if (DHCP_ROOT.equals(discoveryAsset.getAttribute(DHCP_HOST_NAME))) {
                    m_rootDiscoveryAsset = discoveryAsset;
                    break;
                }
            }
        } catch (DiscoveryAssetRepositoryException e) {
            DEFAULT_LOGGER.error("could not retrieve root node for config " + config.getConfigID());
            throw new DiscoveryIntegratorException(e);
        } finally {
            // Because this return sits in finally, the exception thrown from the catch block is
            // dropped and the built config is returned instead.
            return discoveryConfigBuilder.create();
        }
    }

    /**
     * Builds the root only in memory, backed by a node for an empty asset; callers must persist
     * it. Its name attribute DHCP_ROOT is what setRootDiscoveryAsset later searches for.
     */
    private void createRootDiscoveryAsset(DiscoveryConfig config, ScanID scanId) {
        Asset asset = new Asset();
        AssetAssessment assessment = new AssetAssessment(asset);
        assessment.setAssetAssessmentStartTime(System.currentTimeMillis());
        NodeID nodeID = m_nodeRepository.createNode(assessment, scanId);
        m_rootDiscoveryAsset = new DiscoveryAsset();
        m_rootDiscoveryAsset.setNodeID(nodeID);
        m_rootDiscoveryAsset.setType(DHCP_ROOT);
        m_rootDiscoveryAsset.setUniqueID(config.getUniqueID());
        m_rootDiscoveryAsset.addAttribute(DHCP_HOST_NAME, DHCP_ROOT);
    }

    /**
     * Converts an Asset used by DHCP incoming traffic to a DiscoveryAsset.
     * 
     * @param asset Asset instance
     * @param nodeID node ID of the corresponding node in the NodeRepo.
     * @return DiscoveryAsset
     */
    private static DiscoveryAsset convertToDiscoveryAsset(Asset asset, NodeID nodeID)
            throws DiscoveryIntegratorException {
        final DiscoveryAsset discoveryAsset = new DiscoveryAsset();
        discoveryAsset.setNodeID(nodeID);
        if (asset.getIP() != null) {
            try {
                // The IP is round-tripped through its string form; a string IPAddress rejects
                // aborts the whole integration.
                discoveryAsset.setIPAddress(new IPAddress(asset.getIP().toString()));
            } catch (InvalidAddressException e) {
                DEFAULT_LOGGER.error("could not convert " + asset.getIP() + " to an ip address");
                throw new DiscoveryIntegratorException(e);
            }
        }

        if (asset.getMAC() != null) {
            discoveryAsset.setMACAddress(asset.getMAC().toString());
        }

        if (asset.getHostNames() != null && !asset.getHostNames().isEmpty()) {
            discoveryAsset.setName(((HostName) asset.getHostNames().iterator().next()).getName());
        }
        discoveryAsset.setType(DHCPConstants.DHCP);
        // Each call gets a fresh random UUID, so a replacement never reuses the unique ID of the
        // asset it replaces.
        discoveryAsset.setUniqueID(UUID.randomUUID().toString());
        return discoveryAsset;
    }

    /**
     * Only the IP and host weights vary between builds; MAC weight, the zero unique-ID and VM-ID
     * weights, the zero deductions and the threshold stay fixed.
     */
    private void constructCorrelationMatcher(double ipWeight, double hostWeight) {
        m_correlationMatcher = new CorrelationMatcher(new CorrelationSettings(ipWeight, MAC_WEIGHT, hostWeight, UNIQUE_ID_WEIGHT, VMID_WEIGHT, IP_PARTIAL_DEDUCTION, MAC_PARTIAL_DEDUCTION, HOST_PARTIAL_DEDUCTION, UNIQUE_ID_PARTIAL_DEDUCTION, VMID_PARTIAL_DEDUCTION, THRESHOLD));
    }

}
