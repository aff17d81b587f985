package com.belbeno.nexpose.node.repo;

import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.repositories.ScrollableResults;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class used to iterate result sets from queries that return multiple nodes.
 */
public class NodeAssetScrollableResults extends ScrollableResults<Node>
{
	/**
	 * Initializes an instance of {@link NodeAssetScrollableResults}.
	 * @param result The result set.
	 */
	public NodeAssetScrollableResults(ResultSet result)
	{
		super(result);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasNext() throws SQLException
	{
		// Peeks by advancing and stepping back, so the cursor must be scrollable; callers get true
		// without the position changing.
		boolean hasNext = this.m_rs.next();
		if (hasNext)
		{
			this.m_rs.previous();
		}
		return hasNext;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Node next() throws SQLException
	{
		m_rs.next();

		long currentID = m_rs.getLong(1);

		Node currentNode = new Node();
		currentNode.setID(new NodeID(currentID));

		currentNode.addAttribute(
			m_rs.getString("attr_name"),
			m_rs.getString("attr_value")
		);

		currentNode.setUniqueID(m_rs.getString(2), "Discovery");

		currentNode.setName(m_rs.getString(6));
		addIPAddressFromResultSet(currentNode);

		// Consecutive rows with the same node ID belong to the same node.
		while (m_rs.next())
		{
			// Rows must be ordered by node ID, or one node comes back as several.
			if (m_rs.getLong(1) == currentID)
			{
				currentNode.addAttribute(m_rs.getString("attr_name"), m_rs.getString("attr_value"));
				addIPAddressFromResultSet(currentNode);
			}
			else
			{
				// A row for the next node was read, so step back one; the next call to next()
				// starts on that row.
				m_rs.previous();
				break;
			}
		}

		return currentNode;
	}

	/**
	 * Adds an IP address from the current row of the result set to a node object.
	 * @param currentNode The node.
	 * @throws SQLException If there are issues accessing data from ResultSet.
	 */
	private void addIPAddressFromResultSet(Node currentNode) throws SQLException
	{
		String addr = m_rs.getString("addr_ip");

		// A NULL addr_ip, for example from a row with no address, adds nothing.
		if (!m_rs.wasNull())
		{
			try
			{
				currentNode.addIPAddress((IAddress) new IPAddress(addr));
			}
			catch (InvalidAddressException e)
			{
				// Rethrown as SQLException so it passes through the SQLException-only signatures.
				throw new SQLException("Node address invalid: " + addr, e);
			}
		}
	}
}
