package com.belbeno.nex.nsc.asset.dao;

import com.belbeno.ingestor.DataOrigin;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.AssetVersion;
import com.belbeno.nex.nsc.asset.VersionID;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * Maps a row to a version of an asset, from its "asset_id", "version" and "ver_time" columns, and the
 * "origin_id", "origin_type" and "origin_path" columns of the data that produced it.
 */
public class AssetVersionRowMapper extends BaseRowMapper<AssetVersion>
{
	@Override
	protected AssetVersion processRow(ResultSet rs) throws SQLException
	{
		Date time = rs.getTimestamp("ver_time");
		Long originID = getLong(rs, "origin_id");
		DataOrigin origin = originID == null ? null
			: new DataOrigin(originID, getString(rs, "origin_type"), getString(rs, "origin_path"), time);
		return new AssetVersion(new AssetID(getLong(rs, "asset_id")), new VersionID(rs.getInt("version")), time, origin);
	}
}
