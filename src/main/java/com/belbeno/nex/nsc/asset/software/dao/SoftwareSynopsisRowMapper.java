package com.belbeno.nex.nsc.asset.software.dao;

import com.belbeno.nex.nsc.asset.software.SoftwareID;
import com.belbeno.nex.nsc.asset.software.SoftwareSynopsis;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;
import com.belbeno.spring.jdbc.mapper.column.ColumnMapping;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a row of the software inventory, from its "software_id", "product", "vendor", "version", "type" and
 * "asset_count" columns; the sort properties are those of {@link SoftwareSynopsis}.
 */
public class SoftwareSynopsisRowMapper extends SortablePaginatedRowMapper<SoftwareSynopsis>
{
	public SoftwareSynopsisRowMapper()
	{
		super(new ColumnMapping[] {
			map("program").to("product"),
			map("vendor").to("vendor"),
			map("version").to("version"),
			map("type").to("type"),
			map("assetCount").to("asset_count")
		});
	}

	@Override
	protected SoftwareSynopsis processRow(ResultSet rs) throws SQLException
	{
		return new SoftwareSynopsis(new SoftwareID(rs.getLong("software_id")), getString(rs, "product"), getString(rs, "vendor"),
			getString(rs, "version"), getString(rs, "type"), rs.getInt("asset_count"));
	}
}
