package com.belbeno.nexpose.discovery;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.asset.node.NodeStatus;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.discovery.repo.DiscoveryAssetRepository;
import com.belbeno.nexpose.discovery.repo.DiscoveryAssetRepositoryException;
import com.belbeno.nexpose.discovery.service.DiscoveryIntegratorException;
import com.belbeno.nexpose.discovery.service.IDiscoveryIntegrator;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.node.repo.NodeRepository;
import com.belbeno.nexpose.node.repo.NodeRepositoryException;
import com.belbeno.nexpose.repositories.ScrollableResults;
import com.belbeno.nexpose.scan.DiscoveryScan;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.nexpose.scan.repo.ScanRepository;
import com.belbeno.nexpose.scan.repo.ScanRepositoryException;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The base class for all discovery integrator classes.
 */
public abstract class DiscoveryIntegrator implements IDiscoveryIntegrator {

    protected static final String DISCOVERY_SCAN = "DiscoveryScan";

    protected NodeRepository m_nodeRepo;
    protected ScanRepository m_scanRepo;
    protected DiscoveryAssetRepository m_discoveredAssetRepo;

    private DataStoreManager m_dsm;
    /**
     * Chooses the cleanup done after linked nodes are correlated. When true, the whole earlier
     * scans of those nodes are deleted. When false, only the nodes themselves are deleted.
     */
    private final boolean m_scanReplacesPreviousScan;

    /**
     * Default constructor.
     */
    public DiscoveryIntegrator() {
        // Leaves the data store manager and repositories null. The xact_* methods and the
        // correlation steps need setDataStoreManager and the repository setters to be called
        // first. close() tolerates the null manager.
        m_scanReplacesPreviousScan = false;
    }

    /**
     * These transaction calls go straight to the data store manager, so they fail if none has been
     * set.
     */
    public void xact_start() throws SQLException {
    	m_dsm.xact_start();
    }
    public void xact_commit() throws SQLException {
    	m_dsm.xact_commit();
    }
    public void xact_rollback() throws SQLException {
    	m_dsm.xact_rollback();
    }	
    /**
     * Creates a new discovery integrator.
     *
     * @param dsm The data store manager
     * @param scanReplacesPreviousScan <code>true</code> if the discovered scan set replaces the last discovered scan set, otherwise <code>false</code>
     * @throws DiscoveryIntegratorException
     */
    public DiscoveryIntegrator(DataStoreManager dsm, boolean scanReplacesPreviousScan) throws DiscoveryIntegratorException {
        if (dsm == null)
            throw new IllegalArgumentException("Data store manager cannot be null.");
        try {
            m_dsm = dsm;
            m_nodeRepo = m_dsm.getNodeRepository();
            m_scanRepo = m_dsm.getScanRepository();
            m_discoveredAssetRepo = m_dsm.getDiscoveredAssetRepository();
            m_scanReplacesPreviousScan = scanReplacesPreviousScan;
        } catch (DataStoreException e) {
            throw new DiscoveryIntegratorException(e);
        }
    }

    @Override
    public void close() throws SQLException {
        if (m_dsm != null)
            m_dsm.close();
    }

    @Override
    public DiscoveryScan newDiscoveryScan(final DiscoveryConfig config) throws DiscoveryIntegratorException {
        if (config == null)
            throw new IllegalArgumentException("Discovery configuration object cannot be null.");
        try {
            final DiscoveryScan scan = new DiscoveryScan();
            scan.setDiscoveryConfig(config);
            // The scan is stored as already successful, with start and end stamped back to back.
            // It records the discovery run rather than tracking a scan in progress.
            scan.setStatus(ScanStatus.STATUS_SUCCESS.getCharStatus());
            scan.setStartTime(System.currentTimeMillis());
            scan.setEndTime(System.currentTimeMillis());
            scan.setStartedBy(DISCOVERY_SCAN);
            scan.setStartedByCD(' ');
            scan.setScanID(m_scanRepo.createScan(scan));
            // Bind the config to the scan again once it has been created
            scan.setDiscoveryConfig(config);
            return scan;
        } catch (ScanRepositoryException e) {
            throw new DiscoveryIntegratorException(e);
        }
    }

    @Override
    public void createRootNode(final DiscoveryScan scan, final String managedProviderType) throws DiscoveryIntegratorException {
        // Validate the parameters for the method
        if (scan == null)
            throw new IllegalArgumentException("Scan cannot be null.");
        // A type made only of whitespace is rejected as well as null or empty.
        if (managedProviderType == null || managedProviderType.trim().isEmpty())
            throw new IllegalArgumentException("Type cannot be null or empty.");
        final DiscoveryConfig discoveryConfig = scan.getDiscoveryConfig();
        if (discoveryConfig == null)
            throw new IllegalArgumentException("Configuration cannot be null.");
        if (discoveryConfig.getAddress() == null || discoveryConfig.getAddress().trim().isEmpty())
            throw new IllegalArgumentException("Configuration address cannot be null or empty.");
        try {
            // Create the node. This point creates the root that all leaves will be linked to.
            Node node = new Node();
            node.addAttribute("type", managedProviderType);
            node.setName(discoveryConfig.getAddress());
            // Ties the root node to the connection through the configuration's unique ID, the same
            // ID correlate passes to the node queries.
            node.setUniqueID(discoveryConfig.getUniqueID(), "Discovery");
            node.setScanStart(new Date(scan.getStartTime()));
            node.setScanEnd(new Date(scan.getEndTime()));
            node.setStatus(NodeStatus.NODE_DISCOVERED.getCode());
            node.setScanStatus(scan.getStatus());
            node.setScanID(scan.getScanID());
            // Marks the root as UPDATE_HIERARCHY, one of the kinds calculateHierarchy always
            // updates.
            node.addAttribute(Node.NodeKind.NODE_KIND.toString(), Node.NodeKind.NODE_KIND_UPDATE_HIERARCHY.toString());
            m_nodeRepo.createNode(node);
        } catch (NodeRepositoryException e) {
            throw new DiscoveryIntegratorException(e);
        }
    }

    @Override
    public void correlate(final DiscoveryScan scan) throws DiscoveryIntegratorException {
        // Validate the parameters for the method
        if (scan == null)
            throw new IllegalArgumentException("Scan cannot be null.");
        final DiscoveryConfig discoveryConfig = scan.getDiscoveryConfig();
        if (discoveryConfig == null)
            throw new IllegalArgumentException("Configuration cannot be null.");
        if (discoveryConfig.getAddress() == null || discoveryConfig.getAddress().trim().isEmpty())
            throw new IllegalArgumentException("Configuration address cannot be null or empty.");
        try {
            final ScanID scanID = scan.getScanID();
            final String uniqueID = discoveryConfig.getUniqueID();
            // Order matters. Linked nodes first update their existing assets and delete the nodes
            // linked before. Unlinked nodes then get new assets. The hierarchy runs last so it
            // sees the assets the two earlier steps created or updated.
            correlateLinkedNodes(scanID, uniqueID);
            correlateUnlinkedNodes(scanID, uniqueID);
            calculateHierarchy(scanID);
        } catch (SQLException e) {
            throw new DiscoveryIntegratorException(e);
        } catch (DiscoveryAssetRepositoryException e) {
            throw new DiscoveryIntegratorException(e);
        } catch (NodeRepositoryException e) {
            throw new DiscoveryIntegratorException(e);
        }
    }

    /**
     * Sets the data store manager.
     *
     * @param m_dsm The data store manager
     */
    public void setDataStoreManager(DataStoreManager m_dsm) {
        if (m_dsm == null)
            throw new IllegalArgumentException("Cannot set a dsm that is null.");
        this.m_dsm = m_dsm;
    }

    /**
     * Sets the node repository to use.
     *
     * @param nodeRepo The node repository to use
     */
    public void setNodeRepo(NodeRepository nodeRepo) {
        if (nodeRepo == null)
            throw new IllegalArgumentException("Cannot set a node repository that is null.");
        m_nodeRepo = nodeRepo;
    }

    /**
     * Sets the scan repository to use.
     *
     * @param scanRepo The scan repository
     */
    public void setScanRepo(ScanRepository scanRepo) {
        if (scanRepo == null)
            throw new IllegalArgumentException("Cannot set a scan repository that is null.");
        m_scanRepo = scanRepo;
    }

    /**
     * Sets the discovered asset repository to use.
     *
     * @param discoveredAssetRepo The discovered asset repository
     */
    public void setDiscoveryAssetRepo(DiscoveryAssetRepository discoveredAssetRepo) {
        if (discoveredAssetRepo == null)
            throw new IllegalArgumentException("Cannot set a discovery asset repository that is null.");
        m_discoveredAssetRepo = discoveredAssetRepo;
    }

    /**
     * <p>
     * Searches a discovery connection scan for nodes that have not had assets
     * created yet and then create the discovered assets.
     * </p>
     *
     * @param scanID The scan ID for the last discover scan
     * @param uniqueID The unique ID for the discovery configuration
     * @throws SQLException
     * @throws DiscoveryAssetRepositoryException
     * @throws NodeRepositoryException
     */
    protected void correlateUnlinkedNodes(ScanID scanID, String uniqueID) throws SQLException, DiscoveryAssetRepositoryException, NodeRepositoryException {
        ScrollableResults nodes = null;
        try {
            // Create the assets for the nodes that weren't linked, skipping nodes marked for removal
            nodes = m_nodeRepo.getUnlinkedNodesToDiscoveredAsset(scanID, uniqueID);
            while (nodes.hasNext()) {
                Node node = (Node)nodes.next();
                // Only nodes whose kind is exactly REMOVE are skipped. A node with no kind
                // attribute still gets an asset.
                if (!Node.NodeKind.NODE_KIND_REMOVE.toString().equals(node.getAttribute(Node.NodeKind.NODE_KIND.toString()))) {
                    // Create the asset on the node
                    DiscoveryAsset asset = node.toDiscoveredAsset();
                    m_discoveredAssetRepo.createDiscoveredAsset(asset);
                }
            }
        } finally {
            if (nodes != null)
                nodes.close();
        }
    }

    /**
     * Updates the assets linked to the scan's nodes and then removes the previously linked nodes.
     *
     * @param scanID The scan ID for the last discover scan
     * @param uniqueID The unique ID for the discovery configuration
     * @throws SQLException
     * @throws DiscoveryAssetRepositoryException
     * @throws NodeRepositoryException
     */
    protected void correlateLinkedNodes(ScanID scanID, String uniqueID) throws DiscoveryAssetRepositoryException, SQLException, NodeRepositoryException {
        // The set drops duplicate node IDs and keeps them in the order the assets were read.
        Set<NodeID> nodeIDs = new LinkedHashSet<>();
        ScrollableResults nodes = null;
        try {
            // We have a node and an existing asset.
            nodes = m_nodeRepo.getLinkedNodesToDiscoveredAsset(scanID, uniqueID);
            while (nodes.hasNext()) {
                Node node = (Node) nodes.next();
                // Grab the linked asset
                DiscoveryAsset discoveredAsset = m_discoveredAssetRepo.getDiscoveredAsset(node.getID());
                // This ID is read before update(node) runs, so it is the node ID the asset held
                // when loaded.
                NodeID nodeID = discoveredAsset.getNodeID();
                // Save any of the node's attributes to the
                // model and then save it to the repository.
                discoveredAsset.update(node);
                m_discoveredAssetRepo.updateDiscoveredAsset(discoveredAsset);
                nodeIDs.add(nodeID);
            }
        } finally {
            if (nodes != null)
                nodes.close();
            // This cleanup runs in finally. If an update fails partway, the nodes gathered so far
            // are still deleted. An empty set skips deletion. Both delete helpers log their errors
            // instead of throwing, so any exception from the loop still propagates.
            if (!nodeIDs.isEmpty()) {
                if (m_scanReplacesPreviousScan)
                    deleteScansOfPreviouslyLinkedNodes(nodeIDs);
                else
                    deletePreviouslyLinkedNodes(nodeIDs);
            }
        }
    }

    /**
     * Updates the hierarchy for nodes of kind FULL or UPDATE_HIERARCHY. UPDATE_VALUE nodes are
     * updated only when they have discovered parents, and nodes with no kind are skipped. Leaf
     * nodes are correlated once for the whole scan after the loop.
     */
    protected void calculateHierarchy(ScanID scanID) throws SQLException, DiscoveryAssetRepositoryException, NodeRepositoryException {
        ScrollableResults nodes = null;
        try {
            // Update the asset hierarchy for every node of the scan whose kind calls for it.
            nodes = m_nodeRepo.getNodes(scanID);
            while (nodes.hasNext()) {
                Node node = (Node) nodes.next();
                String kind = node.getAttribute(Node.NodeKind.NODE_KIND.toString());
                if (kind != null &&
                        (kind.equals(Node.NodeKind.NODE_KIND_FULL.toString())
                                || kind.equals(Node.NodeKind.NODE_KIND_UPDATE_HIERARCHY.toString())
                                || (!node.getDiscoveredParents().isEmpty() && kind.equals(Node.NodeKind.NODE_KIND_UPDATE_VALUE.toString())))
                        ) {
                    m_discoveredAssetRepo.updateDiscoveredAssetHierarchy(node);
                }
            }
            m_discoveredAssetRepo.correlateLeafNodes(scanID);
        } finally {
            if (nodes != null)
                nodes.close();
        }
    }

    /**
     * Deletes the scans of the previously linked assets.
     *
     * @param nodeIDs The node IDs of the previously linked assets
     */
    private void deleteScansOfPreviouslyLinkedNodes(Collection<NodeID> nodeIDs) {
        try {
            long startTime = System.currentTimeMillis();
            // Deletes every discovery scan that contains any of these nodes, not just the nodes
            // themselves.
            Collection<ScanID> scanIDs = m_scanRepo.getScanIDs(nodeIDs);
            m_nodeRepo.deleteDiscoveryScans(scanIDs);
            LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Deleted {} node(s) from {} discovery scan(s).", LogUtils.withTime(startTime)), nodeIDs.size(), scanIDs.size());
        } catch (NodeRepositoryException | ScanRepositoryException e) {
            // Failures are logged and not rethrown, so correlation carries on after a failed
            // delete.
            LoggerConstants.DEFAULT_LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Deletes the previously linked nodes.
     *
     * @param nodeIDs The node IDs of the previously linked nodes
     */
    private void deletePreviouslyLinkedNodes(Collection<NodeID> nodeIDs) {
        try {
            long startTime = System.currentTimeMillis();
            m_nodeRepo.deleteDiscoveryNodes(nodeIDs);
            LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Deleted {} node(s).", LogUtils.withTime(startTime)), nodeIDs.size());
        } catch (NodeRepositoryException e) {
            LoggerConstants.DEFAULT_LOGGER.error(e.getMessage(), e);
        }
    }
}
