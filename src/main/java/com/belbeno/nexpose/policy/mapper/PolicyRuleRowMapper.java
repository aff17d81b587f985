package com.belbeno.nexpose.policy.mapper;

import com.belbeno.assessment.policy.IPolicyItemParent;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyRuleRole;
import com.belbeno.assessment.policy.PolicyRuleSeverity;
import com.belbeno.assessment.policy.scap.cce.CCEItem;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.type.PolicyRuleRoleCodeType;
import com.belbeno.nexpose.policy.BasePolicyRepository;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Policy Rule row mapper.
 * If it was given a Policy and IPolicyItemParent while constructing it, it will build the PolicyRule domain object based on 
 * the policy and the parent item that were instantiated. <br>
 * else, it will construct the Policy rule by constructing its Policy, its Benchmark, and then its Rule
 */
public class PolicyRuleRowMapper extends BaseRowMapper<PolicyRule>
{
	/** Policy Repository */
	private BasePolicyRepository m_policyRepository;
	/**
	 * This is set only by the repository constructor. Whether it is null picks the mapping path in
	 * processRow.
	 */
	private Policy m_policy;
	/** The parent Policy Item of all the mapped Policies in this row mapper. */
	private IPolicyItemParent m_parent;
	/**
	 * This is set only by the silo constructor. It may be null, which yields a benchmark ID
	 * without a silo.
	 */
	private SiloID m_siloID;
	
	/**
	 * Constructor.<br>
	 * builds the PolicyRule domain object to a specific silo id at {@link #buildRuleWithSilo(ResultSet)}
	 * @param siloID The silo id in this context
	 */
	public PolicyRuleRowMapper(SiloID siloID) 
	{
		m_siloID = siloID;
	}
	
	/**
	 * Builds the PolicyRule domain object using a Policy and the IPolicyItemParent that this rule is derived from
	 * 
	 * @param policyRepository a repository interface used to set policy rule information that could not be loaded otherwise
	 * @param policy the policy owner of this rule
	 * @param parent the parent item of this rule
	 */
	public PolicyRuleRowMapper(BasePolicyRepository policyRepository, Policy policy, IPolicyItemParent parent) 
	{
		m_policy = policy;
		m_parent = parent;
		m_policyRepository = policyRepository;
	}
	
	@Override
	protected PolicyRule processRow(ResultSet rs) throws SQLException
	{				
		// Routing depends on m_policy alone. A null policy passed to the three-argument
		// constructor falls through to the silo path with a null silo ID.
		if (m_policy != null )
		{
			return buildRuleWithRepo(rs);
		}
		//make a new rule by creating all of it's constituents
		
		return buildRuleWithSilo(rs);
	}

	/**
	 * A fresh benchmark and policy are built for every row, so rows of the same benchmark share no
	 * instances. The policy version is null, and no unique rule ID is set here.
	 */
	private PolicyRule buildRuleWithSilo(ResultSet rs) throws SQLException 
	{
		PolicyBenchmarkID policyBenchmarkID = new PolicyBenchmarkID(rs.getString("benchmark_name"), rs.getString("benchmark_version"), m_siloID);
		//schema is secondary information in this context but is necessary to derive rules from the benchmark
		String schema = getString(rs, "benchmark_schema");

		// A null benchmark_schema column leaves the schema null instead of calling valueOf.
		SupportedSchema supportedSchema = null;
		if (schema != null)
		{
			supportedSchema = SupportedSchema.valueOf(schema);
		}
		// the benchmark we need to derive the policy rule
		PolicyBenchmark policyBenchmark = new PolicyBenchmark(policyBenchmarkID, supportedSchema);

		//the policy we need to derive the policy rule
		Policy policy = new Policy(policyBenchmark, rs.getString("policy_name"), null);
		policy.setTitle(this.getString(rs, "policy_title"));
		//the policy rule
		PolicyRule policyRule = new PolicyRule(policy, rs.getString("rule_name"), rs.getString("version"), policyBenchmark);
		policyRule.setDescription(rs.getString("description"));
		policyRule.setTitle(rs.getString("title"));
		return policyRule;
	}

	/**
	 * This path requires m_policyRepository, which is queried twice per row for CCE IDs and names.
	 * Mapping 50 rows therefore makes 100 extra lookups.
	 */
	private PolicyRule buildRuleWithRepo(ResultSet rs) throws SQLException 
	{
		long policyRuleID = rs.getLong("rule_id");
		String policyRuleName = rs.getString("rule_name");
		BigDecimal policyRuleWeight = rs.getBigDecimal("weight");
		String version = rs.getString("version");
		
		// Role is stored as an integer code.
		int role = rs.getInt("role");
		String severity = rs.getString("severity");

		boolean hidden = rs.getBoolean("hidden");

		//The title and description of the policy rule
		String title = rs.getString("title");
		String description = rs.getString("description");
		
		//building the policy rule with its requisite components and fields
		PolicyRule policyRule = new PolicyRule(m_policy, policyRuleName, version, m_parent, policyRuleWeight);

		// getInt returns 0 for SQL NULL, so a zero or negative code leaves the role unset.
		if (role > 0)
		{
			String roleName = PolicyRuleRoleCodeType.getPolicyRuleRoleName(role);
			policyRule.setRole(PolicyRuleRole.getPolicyRuleRole(roleName));
		}
		
		// A null severity leaves the rule's severity as constructed.
		if (severity != null)
		{
			policyRule.setSeverity(PolicyRuleSeverity.getPolicyRuleSeverity(severity));
		}
		policyRule.setHidden(hidden);

		policyRule.setTitle(title); 
		policyRule.setDescription(description);

		// We need to set the unique ID of the rule manually here.
		policyRule.getTypedID().setUniqueID(policyRuleID);

		// We need to add in any CCE Items associated to the rule manually
		// as this can only be set at creation time in the domain object.
		Set<CCEItem.CCEItemID> cceItemIDs = m_policyRepository.getCCEItemIDs(policyRule.getTypedID());
		// CCE lookups use the typed ID, so they must follow the unique ID assignment above.
		for (CCEItem.CCEItemID id : cceItemIDs)
		{
			policyRule.addCCEItemID(id);
		}
		Set<String> cceItemNames = m_policyRepository.getCCEItemNames(policyRule.getTypedID());
		for (String name : cceItemNames)
		{
			policyRule.addCCEItemName(name);
		}
		
		return policyRule;
	}
}
