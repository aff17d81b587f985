package com.belbeno.nex.nsc.asset.group.dao;

import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.spring.jdbc.mapper.identity.TypeSafeIntegerIDRowMapper;

/**
 * Maps a row to the ID of an asset group, from its "group_id" column.
 */
public class AssetGroupIDRowMapper extends TypeSafeIntegerIDRowMapper<AssetGroupID>
{
	public AssetGroupIDRowMapper()
	{
		this("group_id");
	}

	public AssetGroupIDRowMapper(String columnName)
	{
		super(columnName);
	}

	@Override
	protected AssetGroupID newInstance(Integer id)
	{
		return new AssetGroupID(id);
	}
}
