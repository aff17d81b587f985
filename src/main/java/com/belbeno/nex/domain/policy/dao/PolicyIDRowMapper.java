package com.belbeno.nex.domain.policy.dao;

import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a row to the natural ID of a policy, from its "benchmark_name", "benchmark_version",
 * "policy_name" and "scope" columns. A silo-scoped policy belongs to the silo of the provider.
 */
public class PolicyIDRowMapper extends BaseRowMapper<PolicyID>
{
	private final ISiloIDProvider m_siloIDProvider;

	public PolicyIDRowMapper(ISiloIDProvider siloIDProvider)
	{
		m_siloIDProvider = siloIDProvider;
	}

	@Override
	public PolicyID processRow(ResultSet rs) throws SQLException
	{
		String benchmarkName = getString(rs, "benchmark_name");
		if (benchmarkName == null)
			return null;
		MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(getString(rs, "scope"));
		PolicyBenchmarkID benchmarkID = new PolicyBenchmarkID(benchmarkName, getString(rs, "benchmark_version"),
			MultiTenancyScope.SILO.equals(scope) ? m_siloIDProvider.getID() : null);
		return new PolicyID(benchmarkID, getString(rs, "policy_name"));
	}
}
