/*
 * Maps a policy row into a Policy along with a newly built PolicyBenchmark and PolicyCategoryID,
 * since the row carries only their names, versions and category ID. The silo ID given at
 * construction is applied to these only when the row's scope resolves to SILO.
 */
package com.belbeno.nexpose.policy.mapper;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Policy Row mapper.
 */
public class PolicyRowMapper implements RowMapper<Policy>
{
	/** The Silo ID in this setting. */
	private SiloID m_siloID;

	/**
	 * Constructor
	 * 
	 * @param siloID The silo ID in this context.
	 */
	public PolicyRowMapper(SiloID siloID)
	{
		if (siloID == null)
			throw new IllegalArgumentException("The silo ID parameter cannot be null");
		
		m_siloID = siloID;
	}
	
	@Override
	public Policy mapRow(ResultSet rs, int rowNum) throws SQLException
	{
		// For example, a row whose policy_scope resolves to SILO gives a category and benchmark
		// carrying m_siloID, while any other scope gives them a null silo.
		SiloID siloID = MultiTenancyScope.getMultiTenancyScope(rs.getString("policy_scope")) == MultiTenancyScope.SILO ? m_siloID : null;
		PolicyCategoryID policyCategoryID = new PolicyCategoryID(rs.getString("category_id"), siloID);
		
		// The schema is fixed to XCCDF114 whatever the row holds.
		PolicyBenchmark benchmark = new PolicyBenchmark(rs.getString("benchmark_name"), rs.getString("benchmark_version"), SupportedSchema.XCCDF114, siloID);
		benchmark.setPolicyCategoryID(policyCategoryID);
		Policy policy = new Policy(benchmark, rs.getString("policy_name"),rs.getString("version"));
		
		policy.setTitle(rs.getString("title"));
		policy.setDescription(rs.getString("description"));
		// The policy_id key is set on the typed ID after construction, since the Policy
		// constructor takes no ID.
		policy.getTypedID().setUniqueID(rs.getLong("policy_id"));
		
		return policy;
	}
}
