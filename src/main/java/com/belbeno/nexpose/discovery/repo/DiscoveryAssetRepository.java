package com.belbeno.nexpose.discovery.repo;

import com.belbeno.nex.domain.discovery.DiscoveryAssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactory;
import com.belbeno.nexpose.discovery.DiscoveryAsset;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.repositories.BaseRepository;
import com.belbeno.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Data access object for devices discovered by discovery scans.
 */
@Deprecated
public class DiscoveryAssetRepository extends BaseRepository
{
	/**
	 * Paging criteria are not checked here, so any page type is accepted.
	 */
	@Override
	protected void checkPageType(PageCriteria criteria, LegacyPreparedStatementFactory q) {
	}

	DiscoveryAssetRepository() { }

	public DiscoveryAssetRepository(DataStoreManager m) throws DataStoreException
	{
		super(m, "discovered-asset.xml");
	}

	/**
	 * This method will add a discovered asset.
	 * 
	 * @param asset
	 * @throws DiscoveryAssetRepositoryException IllegalArgumentException -
	 *             Discover asset cannot be null.
	 * 
	 */
	public void createDiscoveredAsset(DiscoveryAsset asset) throws DiscoveryAssetRepositoryException
	{
		// A null asset is a caller error and is thrown unchecked, not wrapped in
		// DiscoveryAssetRepositoryException.
		if (asset == null)
		{
			throw new IllegalArgumentException("Discovery Asset cannot be null.");
		}

		// The lock keeps other work through the same manager from running between the insert and
		// the getAutoID read that follows it.
		synchronized (m_dsm)
		{
			//Add the discovered asset
			try
			{
				LegacyPreparedStatementFactory statement = getStatementFactory("q_createDiscoveredAsset");
				// The asset must already carry a node ID.
				statement.setParam("nodeID", asset.getNodeID().getID());
				statement.setParam("uniqueID", asset.getUniqueID());
				statement.setParam("type", asset.getType());
				// With no discovery time, both timestamps fall back to the current time, so
				// discovered and modified always start equal.
				statement.setParam("discovered", (asset.getDiscoveryTime() != null?new Timestamp(asset.getDiscoveryTime()):getTimeStamp()));
				statement.setParam("modified", (asset.getDiscoveryTime() != null?new Timestamp(asset.getDiscoveryTime()):getTimeStamp()));

				statement.executeUpdate(getConnection());

				// The generated key of this insert becomes the asset's ID, which the history and
				// attribute rows below are keyed on.
				asset.setDiscoveryAssetID(new DiscoveryAssetID(getAutoID()));

				//now setup the history
				LegacyPreparedStatementFactory statement2 = getStatementFactory("q_insertDiscoveredAssetNodeHistory");
				statement2.setParam("assetID", asset.getDiscoveryAssetID().getID());
				statement2.setParam("nodeID", asset.getNodeID().getID());
				statement2.executeUpdate(getConnection());

				//Add the discovered asset attributes
				for (String attribute : asset.getAttributes().keySet())
				{
					String value = asset.getAttributes().get(attribute);

					// Attribute rows are written with the asset's current ID, so each one depends
					// on the value set just before it.
					createDiscoveryAssetAttribute(asset.getDiscoveryAssetID(), attribute, value);

					asset.setDiscoveryAssetID(new DiscoveryAssetID(getAutoID()));
				}
			}
			catch (SQLException e)
			{
				throw new DiscoveryAssetRepositoryException("An error occurred while adding a discovered asset to the database.", e);
			}
		}
	}

	/**
	 * This method will update a discovered asset.
	 * 
	 * @param asset
	 * @throws DiscoveryAssetRepositoryException IllegalArgumentException -
	 *             Discover asset cannot be null.
	 * 
	 */

	public void updateDiscoveredAsset(DiscoveryAsset asset) throws DiscoveryAssetRepositoryException
	{
		// A null asset is thrown unchecked, as in createDiscoveredAsset.
		if (asset == null)
		{
			throw new IllegalArgumentException("Discovery Asset cannot be null.");
		}

		synchronized (m_dsm)
		{
			// Update the node history for the discovered asset.
			try
			{
				LegacyPreparedStatementFactory statement = getStatementFactory("q_updateDiscoveredAssetNode");
				// The asset must already have a DiscoveryAssetID and a node ID.
				statement.setParam("assetID", asset.getDiscoveryAssetID().getID());
				statement.setParam("nodeID", asset.getNodeID().getID());
				// Unlike create, the modified time is always now, not the discovery time.
				statement.setParam("modified", new Timestamp(System.currentTimeMillis()));
				statement.executeUpdate(getConnection());

				//now setup the history
				LegacyPreparedStatementFactory statement2 = getStatementFactory("q_insertDiscoveredAssetNodeHistory");
				// Every update appends another history row, even when the node is unchanged.
				statement2.setParam("assetID", asset.getDiscoveryAssetID().getID());
				statement2.setParam("nodeID", asset.getNodeID().getID());
				statement2.executeUpdate(getConnection());

				//Add/Update the discovered asset attributes
				for (String attribute : asset.getAttributes().keySet())
				{
					String value = asset.getAttributes().get(attribute);

					// TODO: We should handle the attribute remove case here.
					if (value == null)
					{
						continue;
					}

					LegacyPreparedStatementFactory q = getStatementFactory("q_updateDiscoveredAssetAttrib");
					q.setParam("assetID", asset.getDiscoveryAssetID().getID());
					q.setParam("name", attribute);
					q.setParam("value", value);

					// Zero rows updated means the attribute is not stored yet, so it is inserted
					// instead.
					if (q.executeUpdate(getConnection()) == 0)
					{
						createDiscoveryAssetAttribute(asset.getDiscoveryAssetID(), attribute, value);
					}
				}
			}
			catch (SQLException e)
			{
				throw new DiscoveryAssetRepositoryException("An error occured while updating a discovery assets in the database.", e);
			}
		}
	}

	/**
	 * This method will return the discovered asset associated with the given node.
	 * 
	 * @param nodeID
	 * @return
	 * @throws DiscoveryAssetRepositoryException IllegalArgumentException -
	 *             Node ID cannot be null.
	 */
	public DiscoveryAsset getDiscoveredAsset(NodeID nodeID) throws DiscoveryAssetRepositoryException
	{
		if (nodeID == null)
		{
			throw new IllegalArgumentException("NodeID cannot be null.");
		}

		// Declared outside the try so the finally block can close it.
		ResultSet rs = null;
		DiscoveryAsset discoveryAsset = null;

		synchronized (m_dsm)
		{
			try
			{
				LegacyPreparedStatementFactory statement = getStatementFactory("q_getDiscoveredAssetByNodeUniqueID");
				statement.setParam("nodeID", nodeID.getID());
				rs = statement.executeQuery(getConnection());

				// When no rows match, an empty asset with empty attributes and parent IDs is
				// returned, never null.
				discoveryAsset = new DiscoveryAsset();

				Map<String, String> attributes = new HashMap<String, String>();
				Collection<String> parentIDs = new ArrayList<String>();

				while (rs.next())
				{
					// Column order must match the query: type, asset ID, name, value, unique ID,
					// node ID.
					int column = 1;
					// Each row carries one attribute, and the asset-level fields are overwritten
					// on every row, so the last row's values stand.
					discoveryAsset.setType(rs.getString(column++));
					discoveryAsset.setDiscoveryAssetID(new DiscoveryAssetID(rs.getLong(column++)));
					String name = rs.getString(column++);
					String value = rs.getString(column++);

					//Set parent IDs
					if (name.equals("parent"))
					{
						// A "parent" attribute is kept both in the parent ID list and in the
						// attribute map.
						parentIDs.add(value);
					}

					attributes.put(name, value);
					discoveryAsset.setUniqueID(rs.getString(column++));
					discoveryAsset.setNodeID(new NodeID(rs.getLong(column)));
				}

				discoveryAsset.setAttributes(attributes);
				discoveryAsset.setParentIDs(parentIDs);
			}
			catch (SQLException e)
			{
				throw new DiscoveryAssetRepositoryException("An error occurred retrieving data from the database.", e);
			}
			finally
			{
				closeResultSet(rs, true);
			}
		}

		return discoveryAsset;
	}

	/**
	 * This method re-correlates leaf nodes for the given scan.
	 * 
	 * @param scanID
	 * @return The number of leaf nodes affected during the correlation process.
	 * @throws DiscoveryAssetRepositoryException IllegalArgumentException
	 *			- scanID cannot be null.
	 */
	public int correlateLeafNodes(ScanID scanID) throws DiscoveryAssetRepositoryException
	{
		if (scanID == null)
		{
			throw new IllegalArgumentException("scanID cannot be null.");
		}

		int modifiedNodeCount = 0;

		synchronized (m_dsm)
		{
			try
			{
				LegacyPreparedStatementFactory correlateQuery = getStatementFactory("q_correlateLeafNodes");
				correlateQuery.setParam("scanID", scanID.getID());
				// The count is the number of rows the update statement changed.
				modifiedNodeCount = correlateQuery.executeUpdate(getConnection());
			}
			catch (SQLException e)
			{
				throw new DiscoveryAssetRepositoryException("An error occurred correlating leaf nodes.", e);
			}
		}

		return modifiedNodeCount;
	}

	/**
	 * This method adds or updates discovered parent/child relationships between 
	 * device.  If a leaf does not have a parent unique ID, it will be added 
	 * to the relationship table with the child unique ID only.
	 * 
	 * @param node
	 * @throws DiscoveryAssetRepositoryException IllegalArgumentException
	 * 			- node cannot be null.
	 */
	public void updateDiscoveredAssetHierarchy(Node node) throws DiscoveryAssetRepositoryException
	{
		if (node == null)
		{
			throw new IllegalArgumentException("Node cannot be null.");
		}

		// The parent collection is used without a null check.
		Collection<String> parentUniqueIDs = node.getDiscoveredParents();

		synchronized (m_dsm)
		{
			try
			{
				LegacyPreparedStatementFactory insertByUniqueIDsOnly = getStatementFactory("q_insertRelationshipByChildIDOnly");
				LegacyPreparedStatementFactory insertByUniqueIDs = getStatementFactory("q_insertRelationshipByUniqueID");
				LegacyPreparedStatementFactory deleteStatement = getStatementFactory("q_removeDiscoveredAssetRelationByParentUniqueID");
				
				//Handle the no-parent case.
				if (parentUniqueIDs.isEmpty())
				{
					// With no parents, one row is written that holds only the child's unique ID.
					insertByUniqueIDsOnly.setParam("childUniqueID", node.getUniqueID());
					insertByUniqueIDsOnly.executeUpdate(getConnection());
				}
				else
				{
					//First off, remove all previously discovered relationships for this node
					//and the parents that we've just re-discovered.
					String sql = deleteStatement.getStatement();
					try
					{
						// Parent IDs are spliced in as a quoted literal list, e.g. [p1, o'x]
						// becomes 'p1','o''x'.
						deleteStatement.setSQL(StringUtils.replace(deleteStatement.getStatement(), "$(parentUniqueIDs)", toQuotedLiteralList(parentUniqueIDs).replaceAll(":", "")));
						deleteStatement.setParam("nodeID", node.getID().getID());
						deleteStatement.executeUpdate(getConnection());
					}
					finally
					{
						// The statement is put back with its $(parentUniqueIDs) placeholder so the
						// next call can fill it again.
						if (sql != null)
						{
							deleteStatement.setSQL(sql);
						}
					}
					
					//Now add the new relationships for the discovered parents 
					for (String discoveredParent : parentUniqueIDs)
					{
						// One statement factory is reused for every parent, with its parameters
						// set again on each pass.
						insertByUniqueIDs.setParam("childUniqueID", node.getUniqueID());
						insertByUniqueIDs.setParam("parentUniqueID", discoveredParent);
						insertByUniqueIDs.executeUpdate(getConnection());
					}
				}
			}
			catch (SQLException e)
			{
				throw new DiscoveryAssetRepositoryException("An error occurred correlating leaf nodes.", e);
			}
		}
	}

	/**
	 * Returns an empty string for an empty collection, and a null element becomes 'null'.
	 */
	private static String toQuotedLiteralList(Collection<String> values)
	{
		StringBuilder sb = new StringBuilder();
		for (String value : values)
		{
			if (sb.length() > 0)
			{
				sb.append(',');
			}
			// Embedded single quotes are doubled, following SQL literal rules.
			sb.append('\'').append(String.valueOf(value).replace("'", "''")).append('\'');
		}
		return sb.toString();
	}

	/**
	 * Throws SQLException raw; callers wrap it in DiscoveryAssetRepositoryException.
	 */
	private void createDiscoveryAssetAttribute(DiscoveryAssetID discoveryAssetID, String attribute, String value) throws SQLException
	{
		LegacyPreparedStatementFactory statement2 = getStatementFactory("q_createDiscoveredAssetAttrib");
		statement2.setParam("assetID", discoveryAssetID.getID());
		statement2.setParam("name", attribute);
		statement2.setParam("value", value);
		statement2.executeUpdate(getConnection());
	}
}
