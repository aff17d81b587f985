package com.belbeno.nex.domain.asset.group.dao;

import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a row to the ID and name of an asset group, from its "group_id" and "group_name" columns;
 * sorts by "id" and "name".
 */
public class AssetGroupNameRowMapper extends SortablePaginatedRowMapper<IdentifiableAssetCollection<AssetGroupID>>
{
	public AssetGroupNameRowMapper()
	{
		super(map("id").to("group_id"), map("name").to("group_name"));
	}

	@Override
	protected IdentifiableAssetCollection<AssetGroupID> processRow(ResultSet rs) throws SQLException
	{
		return new IdentifiableAssetCollection<>(new AssetGroupID(rs.getInt("group_id")), rs.getString("group_name"));
	}
}
