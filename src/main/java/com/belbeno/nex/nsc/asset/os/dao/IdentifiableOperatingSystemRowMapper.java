package com.belbeno.nex.nsc.asset.os.dao;

import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.nex.nsc.asset.os.IdentifiableOperatingSystem;
import com.belbeno.nex.nsc.asset.os.OperatingSystemID;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a row to a stored operating system, from its "os_id", "os_vendor", "os_family", "os_product",
 * "os_version", "os_arch", "os_type" and "os_cpe" columns.
 */
public class IdentifiableOperatingSystemRowMapper extends BaseRowMapper<IdentifiableOperatingSystem>
{
	@Override
	protected IdentifiableOperatingSystem processRow(ResultSet rs) throws SQLException
	{
		OperatingSystem operatingSystem = new OperatingSystem(getString(rs, "os_vendor"), getString(rs, "os_family"),
			getString(rs, "os_product"), getString(rs, "os_version"), getString(rs, "os_arch"), getString(rs, "os_type"));
		return new IdentifiableOperatingSystem(new OperatingSystemID(getLong(rs, "os_id")), operatingSystem,
			getString(rs, "os_cpe"));
	}
}
