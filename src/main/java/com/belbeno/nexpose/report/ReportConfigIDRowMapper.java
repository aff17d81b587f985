/*
 * Builds ReportConfigID values for one fixed silo, either from a query row's rpt_id column or from
 * the generated keys of an insert.
 */
package com.belbeno.nexpose.report;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.spring.jdbc.mapper.GeneratedKeyRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.springframework.jdbc.support.KeyHolder;

public class ReportConfigIDRowMapper extends GeneratedKeyRowMapper<ReportConfigID>
{
	private SiloID m_siloID;

	public ReportConfigIDRowMapper(SiloID siloID)
	{
		m_siloID = Objects.requireNonNull(siloID, "The silo ID parameter cannot be null");
	}
	
	/**
	 * @see com.belbeno.spring.jdbc.mapper.BaseRowMapper#processRow(java.sql.ResultSet)
	 */
	@Override
	protected ReportConfigID processRow(ResultSet resultSet) throws SQLException
	{
		// ReportConfigID's constructor throws IllegalArgumentException if rpt_id is zero or
		// negative.
		int reportID = getInt(resultSet, "rpt_id");
		return new ReportConfigID(m_siloID, reportID);
	}

	/**
	 * @see com.belbeno.spring.jdbc.mapper.GeneratedKeyRowMapper#mapKey(org.springframework.jdbc.support.KeyHolder)
	 */
	@Override
	public ReportConfigID mapKey(KeyHolder keyHolder)
	{
		ReportConfigID configID = null;
		
		// An empty key map yields null rather than an ID; otherwise rpt_id must be present as an
		// Integer.
		if (!keyHolder.getKeys().isEmpty()){
			int id = (Integer)keyHolder.getKeys().get("rpt_id");
			configID = new ReportConfigID(m_siloID, id);
		}
		return configID;
	}
}
