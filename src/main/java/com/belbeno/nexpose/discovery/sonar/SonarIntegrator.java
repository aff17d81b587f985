/*
 * Stores assets found by a SONAR discovery connection under one discovery scan and one root asset
 * per config. initialize finds or creates the scan and the root asset, keeping the root in
 * m_rootDiscoveryAsset. integrate reads that root to set each new asset's discovered parent, so
 * initialize has to run first on the same instance. integrate matches an incoming asset against
 * nodes of the same scan by IP, MAC and first host name, deletes the matched node's discovery
 * asset, then writes a fresh node and discovery asset. Silo-scoped steps run synchronously inside
 * admin silo tasks.
 */
package com.belbeno.nexpose.discovery.sonar;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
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
 * Integrator responsible for saving discovered assets for a SONAR discovery connection
 */
public class SonarIntegrator extends DiscoveryIntegrator {

    /**
     * The three active weights add up to 1.0 (0.16 + 0.35 + 0.49); unique ID and VM ID weigh 0,
     * and every partial deduction is 0.
     */
    private static final double IP_WEIGHT = .16;
    private static final double MAC_WEIGHT = .35;
    private static final double HOST_WEIGHT = .49;
    private static final double UNIQUE_ID_WEIGHT = 0;
    private static final double VMID_WEIGHT = 0;
    private static final double IP_PARTIAL_DEDUCTION = 0;
    private static final double MAC_PARTIAL_DEDUCTION = 0;
    private static final double HOST_PARTIAL_DEDUCTION = 0;
    private static final double UNIQUE_ID_PARTIAL_DEDUCTION = 0;
    private static final double VMID_PARTIAL_DEDUCTION = 0;
    /**
     * Smallest of the three active weights: min(min(0.16, 0.35), 0.49) = 0.16.
     */
    private static final double THRESHOLD = Math.min(Math.min(IP_WEIGHT, MAC_WEIGHT), HOST_WEIGHT);

    private final NodeRepository m_nodeRepository;
    private final DiscoveryAssetRepository m_discoveryAssetRepository;
    private final CorrelationMatcher m_correlationMatcher;
    /**
     * Shared mutable state, set by setRootDiscoveryAsset or createRootDiscoveryAsset during
     * initialize and read by integrate for every asset.
     */
    private DiscoveryAsset m_rootDiscoveryAsset;

    public SonarIntegrator(DataStoreManager dataStoreManager, NodeRepository nodeRepository, DiscoveryAssetRepository discoveryAssetRepository) throws DiscoveryIntegratorException {
        super(dataStoreManager, false);

        m_nodeRepository  = nodeRepository;
        // This repository is used for the root lookup and for deletes; inserts and hierarchy
        // updates go through the inherited m_discoveredAssetRepo.
        m_discoveryAssetRepository = discoveryAssetRepository;

        CorrelationSettings settings = new CorrelationSettings(IP_WEIGHT, MAC_WEIGHT, HOST_WEIGHT, UNIQUE_ID_WEIGHT, VMID_WEIGHT, IP_PARTIAL_DEDUCTION, MAC_PARTIAL_DEDUCTION, HOST_PARTIAL_DEDUCTION, UNIQUE_ID_PARTIAL_DEDUCTION, VMID_PARTIAL_DEDUCTION, THRESHOLD);
        // Built once and reused by every correlate call.
        m_correlationMatcher = new CorrelationMatcher(settings);
    }

    /**
     * Reuses the discovery scan already stored for this config and finds or creates its root
     * asset. When no scan exists it creates one. A newly created root is persisted with its
     * hierarchy entry.
     */
    public ScanID initialize(DiscoveryConfig config) throws DiscoveryIntegratorException {
        // A null result means the scan repository holds no discovery scan for this config yet.
        ScanID scanID = getDiscoveryScanID(config.getConfigID());

        if (scanID != null) {
            // Look up the stored root asset and create one if none is found.
            Callable<Void> rootNodeRetriever = () -> {
                                            // Searches the stored assets for one named SONAR_ROOT
                                            // and returns a copy of the config with the SONAR root
                                            // criteria; a newly created root takes its unique ID
                                            // from that copy.
                                            DiscoveryConfig rootNodeConfig = setRootDiscoveryAsset(config);
                                            // Still null only if no stored root was found and none
                                            // was set earlier on this instance.
                                            if (m_rootDiscoveryAsset == null) {
                                                createRootDiscoveryAsset(rootNodeConfig, scanID);
                                                m_discoveredAssetRepo.createDiscoveredAsset(m_rootDiscoveryAsset);
                                                Node rootNode = new Node(m_rootDiscoveryAsset.getNodeID());
                                                rootNode.setUniqueID(m_rootDiscoveryAsset.getUniqueID(), null);
                                                m_discoveredAssetRepo.updateDiscoveredAssetHierarchy(rootNode);
                                            }
                                            return null; };

            ConfigID configID = config.getConfigID();
            SiloID siloID = configID.getSiloID();
            // runCallable logs and drops any Throwable from the lambda, so the existing scan ID is
            // returned even if root lookup or creation failed.
            runCallable(siloID, rootNodeRetriever);

            return scanID;
        }

        DiscoveryScan scan = newDiscoveryScan(config);
        ScanID newScanID = scan.getScanID();

        Callable<Void> rootNodeDeterminer = () -> {
                                                // Only builds the root node and the in-memory root
                                                // here; the root is saved outside the silo task
                                                // below.
                                                createRootDiscoveryAsset(config, newScanID);
                                                return null; };

        ConfigID configID = config.getConfigID();
        SiloID siloID = configID.getSiloID();
        runCallable(siloID, rootNodeDeterminer);

        // Reads the root that the silo task above assigned to the field.
        NodeID rootNodeID = m_rootDiscoveryAsset.getNodeID();

        try {
            m_discoveredAssetRepo.createDiscoveredAsset(m_rootDiscoveryAsset);
            Node rootNode = new Node(rootNodeID);
            rootNode.setUniqueID(m_rootDiscoveryAsset.getUniqueID(), null);
            // The hierarchy entry registers the root's unique ID so later assets can name it as
            // their discovered parent.
            m_discoveredAssetRepo.updateDiscoveredAssetHierarchy(rootNode);
        } catch (DiscoveryAssetRepositoryException e) {
            LoggerConstants.DEFAULT_LOGGER.error("Could not save root node to the discovery asset table");
            throw new DiscoveryIntegratorException(e);
        }

        return newScanID;
    }

    @Override
    public void integrate(Object[] objects, DiscoveryScan discoveryScan) throws DiscoveryIntegratorException {
        // Only the first element is read and it must be an AssetAssessment; any further elements
        // are ignored.
        AssetAssessment discoveredAsset = (AssetAssessment) objects[0];
        Asset nscAsset = discoveredAsset.getAsset();
        ScanID scanID = discoveryScan.getScanID();
        // correlate uses only the first host name, if any, in the candidate lookup.
        Correlation correlation = correlate(nscAsset, scanID);

        // On a match, the matched node's discovery asset is deleted and a new node is still
        // created below, so a rediscovered asset is replaced rather than updated. Example: a match
        // whose attribute ID is 42 deletes the discovery asset of node 42.
        if (!correlation.isNewAsset()) {
            CorrelationAttributes attributes = correlation.getAsset();
            Collection<NodeID> nodeIDs = new ArrayList<>();
            NodeID nodeID = new NodeID((long)attributes.getID().getID());
            nodeIDs.add(nodeID);

            m_discoveryAssetRepository.deleteDiscoveredAssetsByNodeIDs(nodeIDs);

            LoggerConstants.DEFAULT_LOGGER.debug("Replacing existing discovery asset using: {}", nscAsset);
        }

        // A new node is created on every call, whether or not a match was found.
        NodeID nodeID = m_nodeRepository.createNode(discoveredAsset, scanID);

        if (nscAsset.getIP() != null) {
            m_nodeRepository.newNodeIPAddress(nodeID, nscAsset.getIP());
        }

        if (nscAsset.getMAC() != null) {
            m_nodeRepository.newNodeMACAddress(nodeID, nscAsset.getMAC());
        }

        // All host names are stored here, while correlate looked up only the first one.
        if (nscAsset.getHostNames() != null && !nscAsset.getHostNames().isEmpty()) {
            m_nodeRepository.newNodeHostNames(nodeID, nscAsset.getHostNames());
        }

        DiscoveryAsset asset = convertToDiscoveryAsset(nscAsset, nodeID, discoveredAsset.getAssetAssessmentStartTime());

        Node node = new Node(nodeID);
        node.setUniqueID(asset.getUniqueID(), null);
        // Links the asset under the root by the root's unique ID, which requires initialize to
        // have set m_rootDiscoveryAsset.
        node.addDiscoveredParent(m_rootDiscoveryAsset.getUniqueID());

        try {
            m_discoveredAssetRepo.createDiscoveredAsset(asset);
            m_discoveredAssetRepo.updateDiscoveredAssetHierarchy(node);
            // Leaf correlation runs over the whole scan after each single asset is stored.
            m_discoveredAssetRepo.correlateLeafNodes(discoveryScan.getScanID());
        } catch (DiscoveryAssetRepositoryException e) {
            LoggerConstants.DEFAULT_LOGGER.error("Could not save " + asset + " to the database");
            throw new DiscoveryIntegratorException(e);
        }
    }

    public ScanID getDiscoveryScanID(ConfigID configID) throws DiscoveryIntegratorException {
        try {
            // The scan lookup is keyed by config ID; a repository failure is rethrown wrapped in
            // DiscoveryIntegratorException.
            return m_scanRepo.getDiscoveryScanID(configID);
        } catch (ScanRepositoryException e) {
            throw new DiscoveryIntegratorException(e);
        }
    }

    private Correlation correlate(Asset asset, ScanID scanID) {
        Contracts.nonNullValue(asset, "asset");
        CorrelationAttributes nscAsset = new CorrelationAttributes(asset);
        // The first host name in iteration order, or null when the asset has none.
        HostName hostName = asset.getHostNames() != null && !asset.getHostNames().isEmpty() ? asset.getHostNames().iterator().next() : null;
        // Candidates come only from nodes of this scan that share the IP, MAC or host name.
        Collection<CorrelationAttributes> correlationAssets = m_nodeRepository.getNodesByScanAndSearchCriteria(scanID, asset.getIP(), asset.getMAC(), hostName);
        // The matcher scores the asset against those candidates using the weights and threshold
        // fixed in the constructor.
        return m_correlationMatcher.findCorrelation(nscAsset, correlationAssets);
    }

    private void runCallable(SiloID siloID, Callable<Void> callable) {
        try {
            // Runs the callable in the config's silo and blocks until it finishes.
            new AdminSiloTask("sonar-labs", siloID, callable).runSynchronously();
        } catch (Throwable e) {
            LoggerConstants.DEFAULT_LOGGER.error(e.getLocalizedMessage(), e);
        }
    }

    private DiscoveryConfig setRootDiscoveryAsset(DiscoveryConfig config) throws DiscoveryIntegratorException {
        SearchCriteria criteria = SonarConstants.getSonarRootCriteria();
        DiscoveryConfigBuilder builder = DiscoveryConfigBuilder.newInstance().seedWith(config);
        // The copy keeps the seed config's values but swaps in the SONAR root asset criteria.
        builder.setAssetCriteria(criteria);
        try {
            // Scans every stored asset of the original config; the first whose name attribute
            // equals SONAR_ROOT becomes the root, and later ones are skipped.
            Collection<DiscoveryAsset> assets = m_discoveryAssetRepository.getAllDiscoveredAssets(config);
            for (DiscoveryAsset asset : assets) {
                Object name = asset.getAttribute("name");
                if ("SONAR_ROOT".equals(name)) {
                    m_rootDiscoveryAsset = asset;
                    break;
                }
            }
        } catch (DiscoveryAssetRepositoryException e) {
            LoggerConstants.DEFAULT_LOGGER.error("could not retrieve root node for config " + config.getConfigID());
            throw new DiscoveryIntegratorException(e);
        } finally {
            // Returning from finally discards the exception thrown in the catch block, so callers
            // always get the built config and a lookup failure shows only in the log.
            return builder.create();
        }
    }

    private void createRootDiscoveryAsset(DiscoveryConfig config, ScanID scanID) {
        // The root node is created from an empty asset stamped with the current time.
        Asset randomAsset = new Asset();
        AssetAssessment assessment = new AssetAssessment(randomAsset);
        assessment.setAssetAssessmentStartTime(System.currentTimeMillis());
        NodeID nodeID = m_nodeRepository.createNode(assessment, scanID);
        m_rootDiscoveryAsset = new DiscoveryAsset();
        m_rootDiscoveryAsset.setNodeID(nodeID);
        m_rootDiscoveryAsset.setType("SONAR_ROOT");
        // The root takes the config's unique ID, so child assets link to it through that value.
        m_rootDiscoveryAsset.setUniqueID(config.getUniqueID());
        // This name attribute is what setRootDiscoveryAsset matches on when looking up an existing
        // root.
        m_rootDiscoveryAsset.addAttribute("name", "SONAR_ROOT");
    }

    /**
     * Converts the NSC asset to a discovery asset
     * @param asset
     * @return the {@link DiscoveryAsset}
     * @throws DiscoveryIntegratorException
     */
    private static DiscoveryAsset convertToDiscoveryAsset(Asset asset, NodeID nodeID, long asessmentStartTime) throws DiscoveryIntegratorException {
        DiscoveryAsset discoveryAsset = new DiscoveryAsset();
        discoveryAsset.setNodeID(nodeID);

        if (asset.getIP() != null) {
            IPAddress ipAddress;
            try {
                // The IP is rebuilt from its string form; an unparsable value fails the whole
                // conversion with DiscoveryIntegratorException.
                ipAddress = new IPAddress(asset.getIP().toString());
                discoveryAsset.setIPAddress(ipAddress);
            } catch (InvalidAddressException e) {
                LoggerConstants.DEFAULT_LOGGER.error("could not convert " + asset.getIP() + " to an ip address");
                throw new DiscoveryIntegratorException(e);
            }
        }
        if(asset.getMAC() != null){
            discoveryAsset.setMACAddress(asset.getMAC().toString());
        }

        if(asset.getHostNames() != null && !asset.getHostNames().isEmpty()) {
            // Only the first host name in iteration order becomes the asset's name.
            HostName hostName = asset.getHostNames().iterator().next();
            discoveryAsset.setName(hostName.getName());
        }

        discoveryAsset.setDiscoveryTime(asessmentStartTime);
        discoveryAsset.setType("SONAR");
        // A fresh random unique ID is generated per conversion, so a replaced asset never keeps
        // its earlier unique ID.
        discoveryAsset.setUniqueID(UUID.randomUUID().toString());

        return discoveryAsset;
    }
}
