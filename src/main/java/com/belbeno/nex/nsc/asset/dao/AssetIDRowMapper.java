package com.belbeno.nex.nsc.asset.dao;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.spring.jdbc.mapper.identity.TypeSafeLongIDRowMapper;

/**
 * Maps a row to the ID of an asset, from its "asset_id" column.
 */
public class AssetIDRowMapper extends TypeSafeLongIDRowMapper<AssetID>
{
	public AssetIDRowMapper()
	{
		this("asset_id");
	}

	public AssetIDRowMapper(String columnName)
	{
		super(columnName);
	}

	@Override
	protected AssetID newInstance(Long id)
	{
		return new AssetID(id);
	}
}
