package com.belbeno.nex.nsc.asset.node.dao;

import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.spring.jdbc.mapper.identity.TypeSafeLongIDRowMapper;

/**
 * Maps a row to the ID of a node, from its "node_id" column.
 */
public class NodeIDRowMapper extends TypeSafeLongIDRowMapper<NodeID>
{
	public NodeIDRowMapper()
	{
		this("node_id");
	}

	public NodeIDRowMapper(String columnName)
	{
		super(columnName);
	}

	@Override
	protected NodeID newInstance(Long id)
	{
		return new NodeID(id);
	}
}
