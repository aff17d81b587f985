/*
 * Reads and writes scan rows through named SQL statements that the base repository loads from
 * "scan.xml". The lookups return scan IDs for a set of nodes, for a policy benchmark, or for a
 * discovery configuration. createScan inserts a row for a discovery scan and returns the generated
 * ID. The ID-list lookups configure a statement factory and hand it to a private helper, which
 * runs the query and wraps each scan_id value in a ScanID. SQLException is rethrown as
 * ScanRepositoryException.
 */
package com.belbeno.nexpose.scan.repo;

import com.google.common.base.Joiner;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactory;
import com.belbeno.nexpose.repositories.BaseRepository;
import com.belbeno.nexpose.scan.DiscoveryScan;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

@Deprecated
public class ScanRepository extends BaseRepository
{
	ScanRepository(){}
	
	public ScanRepository(DataStoreManager dsm) throws DataStoreException
	{
		// Statement names such as "q_getScanIDsForNodes" are resolved against the "scan.xml"
		// definitions given here.
		super(dsm, "scan.xml");
	}
	
	public Collection<ScanID> getScanIDs(Collection<NodeID> nodeIDs) throws ScanRepositoryException
	{
		// A null or empty node collection is rejected before any statement is fetched or changed.
		if (nodeIDs == null || nodeIDs.isEmpty())
		{
			throw new IllegalArgumentException("The node IDs is null or empty.");
		}

		LegacyPreparedStatementFactory spf = null;
		String currentSQL = null;
		
		try
		{
			spf = getStatementFactory("q_getScanIDsForNodes");

			List<Long> ids = new ArrayList<>();

			for (NodeID id : nodeIDs)
			{
				ids.add(id.getID());
			}

			// The template text is kept so the finally block can restore it; otherwise the factory
			// would keep SQL whose :nodeIDs placeholder is already replaced.
			currentSQL = spf.getStatement();
		
			// The IDs are substituted into the SQL as text, not bound as parameters; nodes 3 and 7
			// turn ":nodeIDs" into "3,7".
			spf.setSQL(currentSQL.replaceAll(":nodeIDs", Joiner.on(",").join(ids.toArray())));
			
			try (ResultSet rs = spf.executeQuery(getConnection()))
			{
				return getScanIDs(spf);
			}
		}
		catch(SQLException ex)
		{
			throw new ScanRepositoryException(ex);
		}
		finally
		{
			// Restore the original statement with its placeholder.
			if (spf != null && currentSQL != null)
			{
				spf.setSQL(currentSQL);
			}
		}
	}

	public Collection<com.belbeno.nex.scan.ScanID> getScanIDs(PolicyBenchmarkID id) throws ScanRepositoryException
	{
		Objects.requireNonNull(id, "The policy benchmark ID cannot be null");

		try 
		{
			LegacyPreparedStatementFactory spf = getStatementFactory("q_getScanIDsForPolicyBenchmark");

			// The benchmark is matched on three parameters: name, version and the scope's short
			// string.
			spf.setParam("benchmarkName", id.getID());
			spf.setParam("benchmarkVersion", id.getVersion());
			spf.setParam("scope", id.getScope().getShortString());

			return getScanIDs(spf);
		}
		catch (SQLException ex)
		{
			throw new ScanRepositoryException(ex);
		}
	}
	
	public com.belbeno.nex.scan.ScanID getDiscoveryScanID(ConfigID configID) throws ScanRepositoryException
	{
		Objects.requireNonNull(configID);
		
		try
		{
			LegacyPreparedStatementFactory spf = getStatementFactory("q_getScanIDForDiscoveryConfig");
			
			spf.setParam("configID", configID.getID());

			try (ResultSet rs = spf.executeQuery(getConnection()))
			{
			// Only the first row is read; no row, or a scan_id of zero or less, gives null rather
			// than a ScanID.
			if(!rs.next())
			{
				return null;
			}
			
			long scanID = rs.getLong("scan_id");
			
			if(scanID <= 0L)
			{
				return null;
			}

			return new com.belbeno.nex.scan.ScanID(scanID);
			}
		}
		catch(SQLException ex)
		{
			throw new ScanRepositoryException(ex);
		}
	}

	public com.belbeno.nex.scan.ScanID createScan(DiscoveryScan discoveryScan) throws ScanRepositoryException
	{
	    Objects.requireNonNull(discoveryScan, "The scan cannot be null");

	    Timestamp startTime = null;
	    Timestamp endTime = null;
	    long scanId = 0;

	    try
	    {
	    	// The insert and the getAutoID read both run under the data store manager's lock, so
	    	// another thread locking it cannot insert in between.
	    	synchronized (m_dsm)
	    	{
	    		LegacyPreparedStatementFactory spf = getStatementFactory("q_createScansForDiscoveredAsset");

	    		spf.setParam("cfgID", discoveryScan.getConfigID().getID());
	    		spf.setParam("startTime", getTimeStamp(discoveryScan.getStartTime()));
	    		spf.setParam("EndTime", getTimeStamp(discoveryScan.getEndTime()));
	    		spf.setParam("status", Character.valueOf(discoveryScan.getStatus()));
	    		// A missing reason is bound as a typed VARCHAR NULL.
	    		if(discoveryScan.getReason() == null)
	    		{
	    			spf.setNullParam("reason", Types.VARCHAR);
	    		}
	    		else
	    		{
	    			spf.setParam("reason", discoveryScan.getReason());
	    		}
	    		spf.setParam("startedByCD", Character.valueOf(discoveryScan.getStartedByCD()));
	    		spf.setParam("startedBy", discoveryScan.getStartedBy());
	    		spf.executeUpdate(getConnection());

	    		scanId = getAutoID();
	    	}

	    	return new com.belbeno.nex.scan.ScanID(scanId);
		}
		catch (SQLException ex)
		{
		    throw new ScanRepositoryException(ex);
		}
	}

	/**
	 * One ScanID per row, in the order the query returns them; the result set is closed by
	 * try-with-resources, and an empty result gives an empty list.
	 */
	private Collection<com.belbeno.nex.scan.ScanID> getScanIDs(LegacyPreparedStatementFactory spf) throws SQLException
	{
		List<com.belbeno.nex.scan.ScanID> ids = new ArrayList<>();
		
		try (ResultSet rs = spf.executeQuery(getConnection()))
		{
			while(rs.next())
			{
				ids.add(new com.belbeno.nex.scan.ScanID(Long.valueOf(rs.getLong("scan_id"))));
			}
		}
	    
		return ids;
	}

    /**
     * Milliseconds since the epoch become a JDBC Timestamp; 0 gives the epoch instant.
     */
    protected Timestamp getTimeStamp(long lScanTime)
    {
            return new Timestamp(lScanTime);
    }


}
