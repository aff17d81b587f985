package com.belbeno.nex.domain.policy.dao;

import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a row to the scoped surrogate ID of a policy, from its "policy_id" and "policy_scope"
 * columns.
 */
public class ScopedPolicySurrogateIDRowMapper extends BaseRowMapper<ScopedPolicySurrogateID>
{
	@Override
	protected ScopedPolicySurrogateID processRow(ResultSet rs) throws SQLException
	{
		Long id = getLong(rs, "policy_id");
		return id == null ? null : new ScopedPolicySurrogateID(MultiTenancyScope.getMultiTenancyScope(getString(rs, "policy_scope")), id);
	}
}
