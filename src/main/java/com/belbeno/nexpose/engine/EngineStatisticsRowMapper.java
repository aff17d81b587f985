/*
 * Turns one database row into an EngineStatistics by calling its setters from BaseRowMapper's
 * processRow hook. Numeric columns read through getLong or getInt yield 0 for SQL NULL, not the -1
 * that the map constructor uses. Network address, defined name, status and engine type are never
 * set, so they stay null.
 */
package com.belbeno.nexpose.engine;

import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EngineStatisticsRowMapper extends BaseRowMapper<EngineStatistics>
{

	@Override
	protected EngineStatistics processRow(ResultSet rs) throws SQLException
	{
		EngineStatistics stats = new EngineStatistics();

		stats.setEngineOS(rs.getString("os_desc"));
		stats.setLastUpdateID(rs.getLong("eng_ver_upd_id"));
		stats.setLastUpdateDate(rs.getLong("eng_ver_upd_date_num"));
		stats.setVersion(rs.getString("eng_ver_num"));
		// The column must hold text in yyyy-mm-dd form, or Date.valueOf throws
		// IllegalArgumentException. getTime then gives the milliseconds at local midnight of that
		// day.
		stats.setTimestamp(Date.valueOf(rs.getString("eng_ver_upd_dt")).getTime());
		stats.setFullContentUpdateID(rs.getString("eng_cont_upd_data"));
		stats.setProductUpdateID(rs.getString("eng_prod_upd_data"));
		stats.setProductVersion(rs.getString("eng_display_ver"));
		stats.setDynamicContentUpdateID(rs.getString("eng_dynamic_cont_upd_data"));
		stats.setProductName(rs.getString("product_name"));
		stats.setDistinguishedName(rs.getString("distinguished_name"));
		stats.setPlatformID(rs.getString("platform_id"));
		stats.setProductID(rs.getLong("product_id"));
		stats.setSerialNumber(rs.getString("serial_number"));
		stats.setSoftwareRevision(rs.getString("software_revision"));
		stats.setJvmVersion(rs.getString("jvm_version"));
		stats.setProductVersionID(rs.getInt("product_version_id"));
		stats.setTotalRam(rs.getLong("total_ram"));
		stats.setCpuCount(rs.getInt("cpu_count"));
		stats.setJreVersion(rs.getString("jre_version"));

		return stats;

	}
}
