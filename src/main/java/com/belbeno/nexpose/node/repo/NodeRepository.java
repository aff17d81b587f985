package com.belbeno.nexpose.node.repo;

import com.google.common.base.Joiner;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.IAddress;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactory;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.repositories.BaseRepository;
import com.belbeno.nexpose.repositories.ScrollableResults;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides access to node (i.e. hosts that comprise a target network) data in the database. Each asset
 * has a collection of nodes which represent instances of the asset discovered on different occassions
 * (e.g. different scans, or different scanning engines).<p><p>
 * <p>
 * There are a couple of ways to access node objects in the persistent store. To access all node objects
 * associated with a discovery scan, call {@link #getNodes(ScanID)}. This method returns a lazy collection,
 * so it is important to remember to properly close it. For getting the node history of assets, use
 * {@link #getNodeHistory(Collection, Node.NodeFilter, Date)}. The filter selects whether all policy nodes
 * or the policy nodes completed by day are returned.
 */
@Deprecated
public class NodeRepository extends BaseRepository
{
    NodeRepository () {
    }

    /**
     * Initializes an instance of {@link NodeRepository}.
     * @param dsm The DataStore manager (allows access to the DAS).
     * @throws DataStoreException Thrown when the manager cannot build Queries.
     */
    public NodeRepository(DataStoreManager dsm) throws DataStoreException
    {
        super(dsm, "nodes.xml");
    }

    /**
     * Creates a new node in the database.
     * @param node The node object to persist - cannot be null.
     * @return The ID of new node.
     * @throws NodeRepositoryException Thrown when there is an error working with the database.
     * @throws IllegalArgumentException Thrown when node is null or has an ID already assigned.
     */
    public NodeID createNode(Node node) throws NodeRepositoryException
    {
        if (node == null)
        {
            throw new IllegalArgumentException("Cannot have a node null parameter.");
        }
        if (!node.isNewNode())
        {
            throw new IllegalArgumentException("Cannot create a new node using an existing node.");
        }

        long nodeID = 0;

        // The lock keeps other repository calls on the shared manager from running between the
        // insert and getAutoID(), which must return the ID of this node's row.
        synchronized (m_dsm)
        {
            try
            {
                Connection conn = this.getConnection();

                // Create a new node.
                LegacyPreparedStatementFactory psf = this.getStatementFactory("q_createNode");
                psf.setParam("scanID", node.getScanID().getID());
                psf.setParam("nodeStatus", Character.valueOf(node.getStatus()));
                psf.setParam("scanStart", node.getScanStart());
                psf.setParam("scanEnd", node.getScanEnd());

                // A missing scan status is stored as SQL NULL of type CHAR.
                if (node.getScanStatus() != null)
                {
                    psf.setParam("scanStatus", node.getScanStatus());
                }
                else
                {
                    psf.setNullParam("scanStatus", Types.CHAR);
                }

                psf.executeUpdate(conn);

                // Get the ID of the new node.
                nodeID = this.getAutoID();

                // Persist node synopsis.
                psf = this.getStatementFactory("q_createNodeSynopsis");
                psf.setParam("nodeID", nodeID);
                // A new node starts with all three counters at 0.
                psf.setParam("vcntMod", 0);
                psf.setParam("vcntCrit", 0);
                psf.setParam("vcntSev", 0);

                psf.executeUpdate(conn);

                // Persist node name.
                String name = node.getName();

                // A name row is written only when the node has a name, always with an empty
                // typeCD.
                if (name != null)
                {
                    psf = this.getStatementFactory("q_createNodeName");
                    psf.setParam("nodeID", nodeID);
                    psf.setParam("nodeName", name);
                    psf.setParam("typeCD", "");
                    psf.executeUpdate(conn);
                }

                // Persist node's unique ID and source.
                psf = this.getStatementFactory("q_createNodeUniqueID");
                psf.setParam("nodeID", nodeID);
                psf.setParam("uniqueID", node.getUniqueID());
                psf.setParam("source", node.getUniqueIDSource());
                psf.executeUpdate(conn);

                // Persist node mac addresses.
                psf = this.getStatementFactory("q_createNodeAddrMac");
                // The same factory is reused for each MAC, with its parameters bound again every
                // time.
                for (String mac : node.getMacAddresses())
                {
                    psf.setParam("nodeID", nodeID);
                    psf.setParam("mac", mac);
                    psf.executeQuery(conn);
                }

                // Persist node IP addresses.
                psf = this.getStatementFactory("q_createNodeIPAddress");
                for (IAddress addr : node.getIPAddresses())
                {
                    psf.setParam("nodeID", nodeID);
                    psf.setParam("addressIP", addr.toString());
                    psf.executeUpdate(conn);
                }

                // Persist node attributes.
                psf = this.getStatementFactory("q_createNodeAttributes");
                for (Map.Entry<String, String> entry : node.getAttributes().entrySet())
                {
                    psf.setParam("nodeID", nodeID);
                    psf.setParam("attrName", entry.getKey());
                    psf.setParam("attrValue", entry.getValue());
                    psf.executeUpdate(conn);
                }

                // Persist node parents.
                for (String parent : node.getDiscoveredParents())
                {
                    psf.setParam("nodeID", nodeID);
                    psf.setParam("attrName", "parent");
                    psf.setParam("attrValue", parent);
                    psf.executeUpdate(conn);
                }
            }
            catch (SQLException e)
            {
                throw new NodeRepositoryException(e);
            }
        }

        return new NodeID(nodeID);
    }

    /**
     * Returns all nodes associated with a scan - by default: all nodes returned will have the ID, scanID,
     * status, start and stop times, and asset ID fields set.
     *
     * @param scanID The ID of the scan the nodes are associated with.
     */
    public ScrollableResults<Node> getNodes(ScanID scanID) throws NodeRepositoryException
    {
        if (scanID == null)
        {
            throw new IllegalArgumentException("Cannot have a scanID null parameter.");
        }
        // Delegates to the private overload, which opens a scrollable cursor.
        return getNodes(((Long)scanID.getID()).longValue());
    }

    /**
     * Returns node objects that can be linked to an asset discovered in a discovery scan, but have not been
     * linked to the asset yet. Used when determining if assets can be imported.
     * @param scanID The ID of the asset group these assets belong to.
     * @param fqdn The fully qualified domain name (i.e. asset).
     * @return A list of unlinked nodes.
     * @throws NodeRepositoryException Thrown when there is an error working with the database.
     * @throws IllegalArgumentException Thrown when ScanID is null or asset is not provided.
     */
    public ScrollableResults<Node> getUnlinkedNodesToDiscoveredAsset(ScanID scanID, String fqdn)
        throws NodeRepositoryException
    {
        if (scanID == null)
        {
            throw new IllegalArgumentException("Cannot have a scanID null parameter.");
        }

        // The fqdn is bound with a trailing %, so "web01" becomes "web01%"; an empty value would
        // bind only "%".
        if (fqdn == null || fqdn.isEmpty())
        {
            throw new IllegalArgumentException("Cannot have a fqdn null or empty parameter.");
        }

        synchronized (m_dsm)
        {
            try
            {
                Connection conn = this.getConnection();

                LegacyPreparedStatementFactory psf  = this.getStatementFactory("q_unlinkedNodesForDiscoveredAsset");
                psf.setParam("scanID", scanID.getID());
                psf.setParam("fqdnName", fqdn + "%");

                // true requests the scrollable cursor that NodeAssetScrollableResults needs for
                // previous(). The result set stays open after return, so the caller must close the
                // returned results.
                ResultSet rs = psf.executeQuery(conn, true);

                return new NodeAssetScrollableResults(rs);
            }
            catch (SQLException e)
            {
                throw new NodeRepositoryException(e);
            }
        }
    }

    /**
     * Returns node objects that are linked to an asset discovered in a discovery scan.
     * @param scanID The ID of the asset group these assets belong to.
     * @param fqdn The fully qualified domain name (i.e. asset).
     * @return A list of linked nodes.
     * @throws NodeRepositoryException Thrown when there is an error working with the database.
     * @throws IllegalArgumentException Thrown when ScanID is null or asset is not provided.
     */
    public ScrollableResults<Node> getLinkedNodesToDiscoveredAsset(ScanID scanID, String fqdn)
        throws NodeRepositoryException
    {
        if (scanID == null)
        {
            throw new IllegalArgumentException("Cannot have a scanID null parameter.");
        }

        if (fqdn == null || fqdn.isEmpty())
        {
            throw new IllegalArgumentException("Cannot have a fqdn null or empty parameter.");
        }

        synchronized (m_dsm)
        {
            try
            {
                LegacyPreparedStatementFactory psf  = this.getStatementFactory("q_linkedNodesForDiscoveredAsset");
                psf.setParam("scanID", scanID.getID());
                psf.setParam("fqdnName", fqdn + "%");

                ResultSet rs = psf.executeQuery(this.getConnection(), true);

                return new NodeAssetScrollableResults(rs);
            }
            catch (SQLException e)
            {
                throw new NodeRepositoryException(e);
            }
        }
    }

    /**
     * Retrieves the node information for a single asset based on the filter.
     *
     * @param asset The asset to get the nodes for
     * @param filter The specifies which results get returned from the system
     * @param cutOffDate The date nodes are considered unavailable or historic
     * @return The {@link Asset} object that was updated with all the nodes based on the filter
     * @throws NodeRepositoryException thrown if we encounter an exception obtaining the nodes
     */
    public Asset getNodeHistory(Asset asset, Node.NodeFilter filter, Date cutOffDate) throws NodeRepositoryException
    {
        if (asset == null)
        {
            throw new IllegalArgumentException("The asset cannot be null");
        }
        Collection<Asset> assetList = new ArrayList<Asset>();
        assetList.add(asset);
        // The asset is updated in place, and the same reference is returned.
        getNodeHistory(assetList, filter, cutOffDate);
        return asset;
    }
    /**
     * Retrieves the node information for multiple asset based on the filter.
     *
     * @param assets The assets to get the nodes for
     * @param filter The specifies which results get returned from the system
     * @param cutOffDate The date nodes are considered unavailable or historic
     * @return The {@link Asset} objects that were updated with all the nodes based on the filter
     * @throws NodeRepositoryException thrown if we encounter an exception obtaining the nodes
     */
    public Collection<Asset> getNodeHistory(Collection<Asset> assets, Node.NodeFilter filter, Date cutOffDate) throws NodeRepositoryException
    {
        if (assets == null)
        {
            throw new IllegalArgumentException("The list of assets cannot be null");
        }

        if (cutOffDate == null)
        {
            throw new IllegalArgumentException("Must specify a cut off date for node history");
        }

        // No point to this not returning nodes!
        if (assets.isEmpty())
        {
            // Returning early also keeps the deleteCharAt below from running on an empty builder.
            return assets;
        }

        // Ordered resultset
        Map<Long, Asset> assetResultMap = new LinkedHashMap<Long, Asset>();

        // Block access to this method
        synchronized(m_dsm)
        {
            String queryCache = null;
            LegacyPreparedStatementFactory factory = null;
            ResultSet result = null;

            try
            {
                // A null or any other filter falls through to UnsupportedOperationException.
                if (Node.NodeFilter.POLICY_COMPLETED_BY_DAY.equals(filter))
                {
                    factory = this.getStatementFactory("q_getPolicyAssetNodeHistoryByDay");
                }
                else if (Node.NodeFilter.POLICY_ALL.equals(filter))
                {
                    factory = this.getStatementFactory("q_getPolicyAssetNodeHistory");
                }
                else
                {
                    throw new UnsupportedOperationException("The filter operation " + filter + " is currently not supported.");
                }

                StringBuilder assetIDs = new StringBuilder(); // Build a list of ids for the query
                for (Asset asset : assets)
                {
                    // History is cleared before the query runs, so on failure these assets are
                    // left empty.
                    asset.clearNodeHistory(); // Make sure the asset doesn't have any node history
                    assetResultMap.put(asset.getID().getID(), asset);
                    assetIDs.append(asset.getID().getID()).append(',');
                }
                // For IDs 5 and 9 the builder holds "5,9,", which becomes "5,9".
                assetIDs.deleteCharAt(assetIDs.length()-1); // Remove the final ,

                SiloID siloID = m_dsm.getLoginSiloID(); // Grab the siloID
                // The SQL must be saved before replaceVariable changes it, so that finally can
                // restore the factory for the next caller.
                queryCache = factory.getStatement(); // Cache the query string
                factory.replaceVariable("assetIDs", assetIDs.toString()); // Place the asset IDs directly into the query
                // The cut-off is bound as an SQL DATE.
                factory.setParam("cutOffDate", new java.sql.Date(cutOffDate.getTime()));

                result = factory.executeQuery(this.getConnection()); // Finally execute the query!

                // One row per node and policy. The first row for a node builds it, and every row
                // adds one policy ID.
                while(result.next()) // We now have a nice collection of rows
                {
                    // This rather nasty block lays out how the output of the query will look
                    long assetID = result.getLong(1);  // Core part of the join
                    long nodeID = result.getLong(2);  // Core part of the join
                    long scanID = result.getLong(3);   // Node data
                    String status = result.getString(4); // Node data
                    java.sql.Date scanEnd = result.getDate(5); // Node data
                    String siloScopeCD = result.getString(6); // Node data
                    String policyID = result.getString(7); // Policy data
                    String benchmarkID = result.getString(8); // Policy data
                    String benchmarkVersion = result.getString(9); // Policy data
                    String scanStatus = result.getString(10); // SCAN_STATUS_CD

                    Asset resultAsset = assetResultMap.get(assetID); // Grab asset reference - contains nodes
                    NodeID id = new NodeID(nodeID);

                    // Build a policyID to update the node with
                    MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(siloScopeCD); // Determine the scope of the node
                    // Policies on global-scope rows get a null silo; all others get the login
                    // silo.
                    SiloID policySiloID = MultiTenancyScope.GLOBAL.equals(scope) ? null : siloID; // Give the policy a global/silo scope based on the node's scope

                    PolicyBenchmarkID policyBenchID = new PolicyBenchmarkID(benchmarkID, benchmarkVersion, policySiloID); // Build the benchmark ID for the policy

                    // Check to see if we've already added the node to our asset & apply the policy id
                    Node resultNode = resultAsset.getNode(id);

                    if (resultNode == null) // Node hasn't been found build and save it
                    {
                        resultNode = new Node(id);
                        resultNode.setScanEnd(scanEnd);
                        resultNode.setScanID(new ScanID(scanID));
                        // The status column must be non-null and non-empty; only its first
                        // character is kept.
                        resultNode.setStatus(status.charAt(0));
                        resultNode.setAssetID(new AssetID(assetID));
                        // A NULL scan status stays null rather than becoming a character.
                        resultNode.setScanStatus(scanStatus == null ? null : Character.valueOf(scanStatus.charAt(0)));
                        resultAsset.addNode(resultNode);
                    }

                    if (resultNode != null)  // Now apply the policy wherein it applies
                    {
                        resultNode.addPolicyID(new PolicyID(policyBenchID, policyID, null));
                    }
                }
            }
            catch (SQLException e)
            {
                throw new NodeRepositoryException(e);
            }

            finally
            {
                // A null queryCache means the SQL was never changed, or the factory was never
                // obtained, so there is nothing to restore.
                if (queryCache != null)
                    factory.setSQL(queryCache);// Revert query

                this.closeResultSet(result, true); // Close it out
            }
        }

        // Returns the map's values, not the caller's collection: input order is kept and duplicate
        // IDs appear once.
        return assetResultMap.values(); // Finally return our assetList 
    }

    /**
     * Retrieves a node object given a node ID (primary key).
     *
     * @param nodeID The ID of the node.
     * @return The node object.
     * @throws NodeRepositoryException Thrown when there is an error working with the database.
     * @throws IllegalArgumentException Thrown when nodeID is null.
     */
    public Node getNode(NodeID nodeID) throws NodeRepositoryException
    {
        if (nodeID == null)
        {
            throw new IllegalArgumentException("The node ID parameter cannot be null");
        }

        ResultSet rs = null;

        synchronized (m_dsm)
        {
            try
            {
                LegacyPreparedStatementFactory psf  = this.getStatementFactory("q_nodeForNodeID");
                psf.setParam("nodeID", nodeID.getID());
                psf.setParam("userID", m_dsm.getLoginID());
                rs = psf.executeQuery(this.getConnection());

                // No matching row gives null, not an exception.
                if (!rs.next())
                {
                    return null;
                }

                Node node = new Node(nodeID);
                node.setScanID(new ScanID(rs.getLong(2)));
                // Status must be non-null and non-empty.
                node.setStatus(rs.getString(3).charAt(0));
                node.setScanStart(rs.getDate(4));
                node.setScanEnd(rs.getDate(5));
                String status = rs.getString(6);
                node.setScanStatus(status == null ? null : Character.valueOf(status.charAt(0)));
                long assetID = rs.getLong(7);
                // getLong returns 0 for NULL, so wasNull decides whether the node has an asset;
                // otherwise the asset ID stays unset.
                if (!rs.wasNull())
                {
                    node.setAssetID(new AssetID(assetID));
                }
                // Read without a null check; a NULL site becomes SiteID 0.
                node.setSiteID(new SiteID (rs.getInt(8)));

                return node;
            }
            catch (SQLException e)
            {
                throw new NodeRepositoryException(e);
            }
            finally
            {
                this.closeResultSet(rs, true);
            }
        }
    }

    /**
     * Deletes records that are associated with a node and a scan.
     * @param nodeIDs The nodeIds to match.
     * @throws NodeRepositoryException Thrown when there is an error working with the database.
     */
    public void deleteNodeDataForScan(Collection<NodeID> nodeIDs) throws NodeRepositoryException
    {
        // With a null scan list, $scanIDs is replaced by NULL. An empty collection throws
        // IllegalArgumentException.
        this.deleteByNodeIDs("q_deleteNodeScanData", null, nodeIDs);
    }

    /**
     * Deletes records that are associated with a discovery scan and a node.
     * @param scanIDs The scan IDs to match.
     * @throws NodeRepositoryException Thrown when there is an error working with the database.
     */
    public void deleteDiscoveryScans(Collection<ScanID> scanIDs) throws NodeRepositoryException
    {
        try
        {
            // All node IDs are gathered before anything is deleted, and each cursor is closed even
            // if reading it fails.
            List<NodeID> nodeIDs = new ArrayList<NodeID>();
            for (ScanID scanID : scanIDs)
            {
                ScrollableResults<Node> nodes = getNodes((Long)scanID.getID());
                try
                {
                    nodeIDs.addAll(extractNodeIDs(nodes));
                }
                finally
                {
                    nodes.close();
                }
            }
            // Node scan data is deleted before the discovery scan rows. If the scans have no
            // nodes, deleteByNodeIDs throws IllegalArgumentException.
            this.deleteNodeDataForScan(nodeIDs);
            this.deleteByNodeIDs("q_deleteDiscoveryScans", scanIDs, nodeIDs);
        }
        catch (SQLException e)
        {
            throw new NodeRepositoryException(e);
        }
    }
    /**
     * Deletes a set of nodes.
     * @param nodes IDs to match.
     * @throws NodeRepositoryException Thrown when there is an error working with the database.
     */
    public void deleteDiscoveryNodes(Collection<NodeID> nodes) throws NodeRepositoryException
    {
        // Same order as deleteDiscoveryScans, with no scan IDs, so $scanIDs becomes NULL.
        this.deleteNodeDataForScan(nodes);
        this.deleteByNodeIDs("q_deleteDiscoveryScans", null, nodes);
    }

    /**
     * Returns all nodes associated with a scan.
     * @param scanID The ID of the scan the nodes are associated with.
     */
    private ScrollableResults<Node> getNodes(long scanID) throws NodeRepositoryException
    {
        synchronized (m_dsm)
        {
            try
            {
                LegacyPreparedStatementFactory psf  = this.getStatementFactory("q_nodesForScanID");
                psf.setParam("scanID", scanID);

                // Provide a backing store with a cursor that is scrollable.
                ResultSet rs = psf.executeQuery(this.getConnection(), true);

                return new NodeAssetScrollableResults(rs);
            }
            catch (SQLException e)
            {
                throw new NodeRepositoryException(e);
            }
        }
    }
    
    /**
     * Extracts a collection of node IDs from a scrollable collection of nodes.
     * @param nodes The nodes to extract IDs from.
     * @return The list of IDs.
     * @throws SQLException Thrown when there is a database error.
     */
    private static List<NodeID> extractNodeIDs(ScrollableResults<Node> nodes) throws SQLException
    {
        List<NodeID> nodeIDs = new ArrayList<NodeID>();
        // Each next() consumes every row of one node, so the list holds one ID per node, not per
        // row.
        while (nodes.hasNext())
        {
            Node node = nodes.next();
            nodeIDs.add(node.getID());
        }
        return nodeIDs;
    }
    
    /**
     * Deletes the data from various tables where the query takes in two collections: one a
     * scan IDs, the other node IDs.
     * @param queryName The queryName of the SQL to use.
     * @param scanIDs The scans to match (may be blank).
     * @param nodeIDs The nodes to match (should not be empty or null).
     * @throws NodeRepositoryException Thrown when there is an error working with the database.
     * @throws IllegalArgumentException Thrown when the node IDs is null or empty.
     */
    private void deleteByNodeIDs(String queryName, Collection<ScanID> scanIDs, Collection<NodeID> nodeIDs)
        throws NodeRepositoryException
    {
        if (nodeIDs == null || nodeIDs.isEmpty())
        {
            throw new IllegalArgumentException("The node IDs is null or empty.");
        }
                        
        synchronized (m_dsm)
        {
            try
            {
                // The Statement is closed by try-with-resources. The connection comes straight
                // from the manager.
                try (Statement stmt = m_dsm.getConnection().createStatement())
                {
                    // Only a copy of the query text is edited, so unlike getNodeHistory the
                    // factory needs no restore.
                    String sql = this.getStatementFactory(queryName).getQuery();
                    List<Object> nodeIDValues = new ArrayList<Object>();
                    for (NodeID nodeID : nodeIDs)
                    {
                        nodeIDValues.add(nodeID.getID());
                    }
                    // IDs are spliced as literal text into every $nodeIDs; 3 and 7 become "3,7".
                    // The replacement holds only digits and commas, so replaceAll treats no
                    // character specially.
                    sql = sql.replaceAll("\\$nodeIDs", Joiner.on(",").join(nodeIDValues.toArray()));
                    
                    if (scanIDs != null && !scanIDs.isEmpty())
                    {
                        // The list is reused for scan IDs once the node IDs are in the SQL.
                        nodeIDValues.clear();
                        for (ScanID scanID : scanIDs)
                        {
                            nodeIDValues.add(scanID.getID());
                        }
                        sql = sql.replaceAll("\\$scanIDs", Joiner.on(",").join(nodeIDValues.toArray()));
                    }
                    else
                    {
                        // With no scans, a literal NULL is put in place of $scanIDs.
                        sql = sql.replaceAll("\\$scanIDs", "NULL");
                    }
                    
                    stmt.executeUpdate(sql);
                }
            }
            catch (SQLException e)
            {
                throw new NodeRepositoryException(e);
            }
        }
    }
}
