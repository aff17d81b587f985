package com.belbeno.nex.nsc.asset.discovery;

import com.belbeno.nex.nsc.asset.node.NodeStatus;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.discovery.DiscoveryIntegrator;
import com.belbeno.nexpose.discovery.service.DiscoveryIntegratorException;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.node.repo.NodeRepositoryException;
import com.belbeno.nexpose.scan.DiscoveryScan;
import com.belbeno.nexpose.scan.ScanStatus;

import java.sql.SQLException;
import java.util.Date;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.SimpleTransactionStatus;

/**
 * The base of the integrators that turn the results of a discovery connection into discovered nodes: each
 * serves one connection, and one poll of it runs in one transaction of the data store.
 */
public abstract class DiscoveryResultsIntegrator extends DiscoveryIntegrator
{
	private final DiscoveryConfig m_discoveryConfig;

	protected DiscoveryResultsIntegrator(DataStoreManager dsm, DiscoveryConfig discoveryConfig) throws DiscoveryIntegratorException
	{
		super(dsm, false);
		m_discoveryConfig = discoveryConfig;
	}

	public DiscoveryConfig getDiscoveryConfig()
	{
		return m_discoveryConfig;
	}

	/**
	 * @return A new discovery scan of the connection.
	 */
	public DiscoveryScan newDiscoveryScan() throws DiscoveryIntegratorException
	{
		return newDiscoveryScan(m_discoveryConfig);
	}

	/**
	 * Starts the transaction of a poll.
	 */
	public TransactionStatus beginTransaction() throws SQLException
	{
		xact_start();
		return new SimpleTransactionStatus(true);
	}

	public void commitTransaction(TransactionStatus status) throws DiscoveryIntegratorException
	{
		try
		{
			xact_commit();
		}
		catch (SQLException e)
		{
			throw new DiscoveryIntegratorException(e);
		}
	}

	public void rollbackTransaction(TransactionStatus status) throws DiscoveryIntegratorException
	{
		try
		{
			xact_rollback();
		}
		catch (SQLException e)
		{
			throw new DiscoveryIntegratorException(e);
		}
	}

	/**
	 * @return The unique ID of an object of the connection: that of the connection and the object's.
	 */
	protected String uniqueID(String objectID)
	{
		return m_discoveryConfig.getUniqueID() + ":" + objectID;
	}

	/**
	 * Stores a node of the scan, discovered now.
	 */
	protected void createNode(Node node, DiscoveryScan scan) throws DiscoveryIntegratorException
	{
		Date now = new Date();
		node.setScanStart(now);
		node.setScanEnd(now);
		node.setStatus(NodeStatus.NODE_DISCOVERED.getCode());
		node.setScanStatus(ScanStatus.STATUS_SUCCESS.getCharStatus());
		node.setScanID(scan.getScanID());
		try
		{
			node.setID(m_nodeRepo.createNode(node));
		}
		catch (NodeRepositoryException e)
		{
			throw new DiscoveryIntegratorException(e);
		}
	}
}
