package com.belbeno.nex.domain.policy;

import com.belbeno.model.asset.assessment.policy.PolicyNaturalID;
import com.belbeno.model.asset.assessment.policy.PolicyOverrideID;
import com.belbeno.model.asset.assessment.policy.PolicyRuleNaturalID;
import com.belbeno.nex.domain.policy.dao.IdentifiablePolicyRuleRowMapper;
import com.belbeno.nex.domain.policy.dao.PolicyBenchmarkSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyGroupSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyItemSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.policy.results.PolicyRuleAssessment;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import static com.belbeno.nex.domain.policy.dao.IdentifiablePolicyRuleRowMapper.assetAssessment;
import static com.belbeno.nex.domain.policy.dao.IdentifiablePolicyRuleRowMapper.decimal;
import static com.belbeno.nex.domain.policy.dao.IdentifiablePolicyRuleRowMapper.role;
import static com.belbeno.nex.domain.policy.dao.IdentifiablePolicyRuleRowMapper.status;

/**
 * Reads the policies of the silo for the policy API: the policies, their groups, rules, items and
 * controls, and their results on the assets, from the policy tables and the assets' policy
 * synopses; and keeps those synopses complete.
 *
 * A policy row has the columns scope, benchmark_name, benchmark_version, policy_name, policy_id,
 * replacement_policy_id, category_name, title, description, version and status, with the asset
 * assessment (assets_passed, assets_failed, assets_not_applicable, assets_compliance,
 * assets_compliance_trend) and the rule assessment (rules_passed, ...); a row of a group, rule,
 * item or asset has its own columns and the same assessment columns.
 */
public class PolicyRepository extends DatabaseRepository<PolicyRepository>
{
	@Override
	protected PolicyRepository self()
	{
		return this;
	}

	public Page<IdentifiablePolicy> getPolicies(String filter, Pageable pageable)
	{
		return page("q_getPolicies", Parameters.params().set("filter", filterPattern(filter)), pageable, new PolicyMapper());
	}

	/**
	 * @return The policies that were assessed on any asset.
	 */
	public Page<IdentifiablePolicy> getScannedPolicies(String filter, Pageable pageable)
	{
		return page("q_getScannedPolicies", Parameters.params().set("filter", filterPattern(filter)), pageable, new PolicyMapper());
	}

	public IdentifiablePolicy getPolicy(PolicySurrogateID policyID)
	{
		return first("q_getPolicy", policy(policyID), new PolicyMapper());
	}

	/**
	 * @return The policies that were assessed on the asset, with the asset's results.
	 */
	public Page<IdentifiablePolicy> getAssetPolicies(AssetID assetID, Pageable pageable)
	{
		return page("q_getAssetPolicies", asset(assetID), pageable, new PolicyMapper());
	}

	/**
	 * @return The policies that apply to the asset (that had a result other than not applicable).
	 */
	public Page<IdentifiablePolicy> getApplicableAssetPolicies(AssetID assetID, Pageable pageable)
	{
		return page("q_getApplicableAssetPolicies", asset(assetID), pageable, new PolicyMapper());
	}

	public PolicySummary getPolicySummary()
	{
		return m_queryExecutor.query(getSQL("q_getPolicySummary"), Parameters.noParams(),
			rs -> rs.next() ? new PolicySummary(rs.getInt("policy_count"), rs.getInt("scanned_policies"), rs.getFloat("overall_compliance"),
				rs.getInt("increased_compliance"), rs.getInt("decreased_compliance")) : new PolicySummary(0, 0, 0f, 0, 0));
	}

	public IPolicyMetadata getPolicyMetadata(PolicySurrogateID policyID)
	{
		return getPolicy(policyID);
	}

	public IPolicyBenchmarkMetadata getPolicyBenchmarkMetadata(PolicySurrogateID policyID)
	{
		List<IdentifiablePolicyBenchmark> benchmarks = m_queryExecutor.query(getSQL("q_getPolicyBenchmark"), policy(policyID),
			(rs, rowNum) -> new IdentifiablePolicyBenchmark(
				new PolicyBenchmarkNaturalID(rs.getString("scope"), rs.getString("benchmark_name"), rs.getString("benchmark_version")),
				new PolicyBenchmarkSurrogateID(rs.getLong("benchmark_id")), rs.getString("title")));
		return benchmarks.isEmpty() ? null : benchmarks.get(0);
	}

	/**
	 * @param ruleID The rule whose results count, or {@code null} for the results of the policy.
	 * @param groupID The group whose results count, or {@code null}.
	 * @param applicableOnly Whether to leave out the assets where the result was not applicable.
	 */
	public Page<PolicyAsset> getPolicyAssetResults(PolicySurrogateID policyID, PolicyGroupSurrogateID groupID, PolicyRuleSurrogateID ruleID,
		boolean applicableOnly, Pageable pageable)
	{
		return page(applicableOnly ? "q_getApplicablePolicyAssetResults" : "q_getPolicyAssetResults", item(policyID, groupID, ruleID),
			pageable, new PolicyAssetMapper(policyID, ruleID));
	}

	public PolicyAsset getPolicyAssetResult(PolicySurrogateID policyID, PolicyGroupSurrogateID groupID, PolicyRuleSurrogateID ruleID,
		AssetID assetID)
	{
		return first("q_getPolicyAssetResult", item(policyID, groupID, ruleID).set("assetID", assetID.getID()),
			new PolicyAssetMapper(policyID, ruleID));
	}

	public Page<IdentifiablePolicyGroup> getPolicyGroups(PolicySurrogateID policyID, Pageable pageable)
	{
		return page("q_getPolicyGroups", policy(policyID), pageable, new PolicyGroupMapper());
	}

	public IdentifiablePolicyGroup getPolicyGroup(PolicyGroupSurrogateID groupID, PolicySurrogateID policyID)
	{
		return first("q_getPolicyGroup", policy(policyID).set("groupID", groupID.getID()), new PolicyGroupMapper());
	}

	/**
	 * @param assetID The asset whose results the items carry, or {@code null} for those of all assets.
	 * @param groupID The group whose children to list, or {@code null} for the top items of the policy.
	 */
	public Page<PolicyItem> getPolicyChildren(AssetID assetID, PolicySurrogateID policyID, PolicyGroupSurrogateID groupID, Pageable pageable)
	{
		return page("q_getPolicyChildren", policy(policyID).set("groupID", groupID == null ? null : groupID.getID())
			.set("assetID", assetID == null ? null : assetID.getID()), pageable, new PolicyItemMapper());
	}

	/**
	 * @param assetID The asset whose results the rules carry, or {@code null} for those of all assets.
	 * @param groupID The group whose rules to list, or {@code null} for all rules of the policy.
	 */
	public Page<IdentifiablePolicyRule> getPolicyRules(AssetID assetID, PolicySurrogateID policyID, PolicyGroupSurrogateID groupID,
		Pageable pageable)
	{
		return page("q_getPolicyRules", policy(policyID).set("groupID", groupID == null ? null : groupID.getID())
			.set("assetID", assetID == null ? null : assetID.getID()), pageable, new IdentifiablePolicyRuleRowMapper());
	}

	public Page<IdentifiablePolicyRule> getPolicyRules(PolicySurrogateID policyID, Pageable pageable)
	{
		return getPolicyRules(null, policyID, null, pageable);
	}

	public IdentifiablePolicyRule getPolicyRule(PolicyRuleSurrogateID ruleID)
	{
		return first("q_getPolicyRule", rule(ruleID), new IdentifiablePolicyRuleRowMapper());
	}

	/**
	 * @return The rule of the policy with its result on the asset.
	 */
	public IdentifiablePolicyRule getAssetPolicyRule(PolicySurrogateID policyID, AssetID assetID, PolicyRuleSurrogateID ruleID)
	{
		return first("q_getAssetPolicyRule", rule(ruleID).set("policyID", policyID.getID()).set("assetID", assetID.getID()),
			new IdentifiablePolicyRuleRowMapper());
	}

	/**
	 * @return The results of the checks of the rule on the asset.
	 */
	public List<PolicyRuleResult> getAssetPolicyRuleResults(PolicySurrogateID policyID, AssetID assetID, PolicyRuleSurrogateID ruleID)
	{
		return m_queryExecutor.query(getSQL("q_getAssetPolicyRuleResults"),
			rule(ruleID).set("policyID", policyID.getID()).set("assetID", assetID.getID()),
			(rs, rowNum) -> new PolicyRuleResult(rs.getString("check_id"),
				PolicyCheckResultType.fromPolicyCheckResultStatus(rs.getByte("status")), rs.getString("proof")));
	}

	public Page<PolicyControl> getPolicyControls(PolicyRuleSurrogateID ruleID, Pageable pageable)
	{
		return page("q_getPolicyControls", rule(ruleID), pageable, new PolicyControlMapper());
	}

	/**
	 * @param text "remediation" or "rationale".
	 */
	public PolicyProof getPolicyRuleText(PolicyRuleSurrogateID ruleID, String text)
	{
		String content = m_queryExecutor.getString(getSQL("q_getPolicyRule_" + text), rule(ruleID));
		return content == null ? null : new PolicyProof(content);
	}

	public PolicyProof getPolicyRuleAssetResultProof(PolicyRuleSurrogateID ruleID, AssetID assetID)
	{
		String content = m_queryExecutor.getString(getSQL("q_getPolicyRuleAssetResultProof"), rule(ruleID).set("assetID", assetID.getID()));
		return content == null ? null : new PolicyProof(content);
	}

	/**
	 * @return The ID of the stored result of the rule's check on the asset, or {@code null}.
	 */
	public Long getPolicyCheckResultID(AssetID assetID, PolicyRuleSurrogateID ruleID)
	{
		return m_queryExecutor.getLong(getSQL("q_getPolicyCheckResultID"), rule(ruleID).set("assetID", assetID.getID()));
	}

	/**
	 * @return The surrogate ID of the rule, or {@code null} when no stored rule has the natural ID.
	 */
	public PolicyRuleSurrogateID getPolicyRuleID(PolicyRuleNaturalID ruleID)
	{
		Long id = m_queryExecutor.getLong(getSQL("q_getPolicyRuleSurrogateID"), Parameters.params()
			.set("scope", ruleID.getPolicyNaturalID().getScope())
			.set("benchmarkName", ruleID.getBenchmarkName())
			.set("benchmarkVersion", ruleID.getBenchmarkVersion())
			.set("policyName", ruleID.getPolicyNaturalID().getPolicyID())
			.set("ruleName", ruleID.getRuleID()));
		return id == null ? null : new PolicyRuleSurrogateID(id);
	}

	/**
	 * Recomputes the policy and rule synopses of the assets that the overrides apply to.
	 */
	public void updatePolicySynopsis(Collection<PolicyOverrideID> overrideIDs)
	{
		if (overrideIDs.isEmpty())
			return;
		Set<Object> ids = new HashSet<>();
		overrideIDs.forEach(id -> ids.add(id.getID()));
		m_queryExecutor.update(getSQL("q_updateAssetPolicyRuleSynopsisForOverrides"), Parameters.params().setCollection("overrideIDs", ids));
		m_queryExecutor.update(getSQL("q_updateAssetPolicySynopsisForOverrides"), Parameters.params().setCollection("overrideIDs", ids));
	}

	public Set<AssetID> getAssetsWithoutPolicySynopsis()
	{
		return assets("q_getAssetsWithoutPolicySynopsis");
	}

	public Set<AssetID> getAssetsWithoutPolicyRuleSynopsis()
	{
		return assets("q_getAssetsWithoutPolicyRuleSynopsis");
	}

	/**
	 * Summarizes the policy results of the assets that have none summarized.
	 */
	public void insertMissingAssetPolicySynopsis(Set<AssetID> assetIDs)
	{
		insertSynopsis("q_insertMissingAssetPolicySynopsis", assetIDs);
	}

	/**
	 * Summarizes the rule results of the assets that have none summarized.
	 */
	public void insertMissingAssetPolicyRuleSynopsis(Set<AssetID> assetIDs)
	{
		insertSynopsis("q_insertMissingAssetPolicyRuleSynopsis", assetIDs);
	}

	private void insertSynopsis(String queryName, Set<AssetID> assetIDs)
	{
		if (!assetIDs.isEmpty())
			m_queryExecutor.update(getSQL(queryName), Parameters.params().setCollection("assetIDs", ids(assetIDs)));
	}

	private Set<AssetID> assets(String queryName)
	{
		Set<AssetID> assets = new HashSet<>();
		for (Long id : m_queryExecutor.queryForList(getSQL(queryName), Parameters.noParams(), Long.class))
			assets.add(new AssetID(id));
		return assets;
	}

	private static Set<Object> ids(Set<AssetID> assetIDs)
	{
		Set<Object> ids = new HashSet<>();
		assetIDs.forEach(id -> ids.add(id.getID()));
		return ids;
	}

	private <T> Page<T> page(String queryName, Parameters parameters, Pageable pageable, SortablePaginatedRowMapper<T> mapper)
	{
		return m_queryExecutor.queryForPage(getSQL(queryName, pageable, mapper), parameters, pageable, mapper);
	}

	private <T> T first(String queryName, Parameters parameters, SortablePaginatedRowMapper<T> mapper)
	{
		List<T> rows = m_queryExecutor.query(getSQL(queryName), parameters, mapper);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static String filterPattern(String filter)
	{
		return filter == null || filter.isEmpty() ? "%" : "%" + filter.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
	}

	private static Parameters policy(PolicySurrogateID policyID)
	{
		return Parameters.params().set("policyID", policyID.getID());
	}

	private static Parameters rule(PolicyRuleSurrogateID ruleID)
	{
		return Parameters.params().set("ruleID", ruleID.getID());
	}

	private static Parameters asset(AssetID assetID)
	{
		return Parameters.params().set("assetID", assetID.getID());
	}

	private static Parameters item(PolicySurrogateID policyID, PolicyGroupSurrogateID groupID, PolicyRuleSurrogateID ruleID)
	{
		return policy(policyID).set("groupID", groupID == null ? null : groupID.getID()).set("ruleID", ruleID == null ? null : ruleID.getID());
	}

	private static PolicyNaturalID policyNaturalID(ResultSet rs) throws SQLException
	{
		return new PolicyNaturalID(rs.getString("scope"), rs.getString("benchmark_name"), rs.getString("benchmark_version"), rs.getString("policy_name"));
	}

	private static PolicyRuleNaturalID ruleNaturalID(ResultSet rs) throws SQLException
	{
		return new PolicyRuleNaturalID(rs.getString("scope"), rs.getString("benchmark_name"), rs.getString("benchmark_version"),
			rs.getString("policy_name"), rs.getString("rule_name"));
	}

	private static PolicyRuleAssessment rulesAssessment(ResultSet rs) throws SQLException
	{
		return new PolicyRuleAssessment(rs.getInt("rules_passed"), rs.getInt("rules_failed"), rs.getInt("rules_not_applicable"),
			decimal(rs, "rules_compliance"), decimal(rs, "rules_compliance_trend"));
	}

	private static final class PolicyMapper extends SortablePaginatedRowMapper<IdentifiablePolicy>
	{
		PolicyMapper()
		{
			super(map("title").to("title"), map("policyName").to("policy_name"), map("benchmarkName").to("benchmark_name"),
				map("category").to("category_name"));
		}

		@Override
		protected IdentifiablePolicy processRow(ResultSet rs) throws SQLException
		{
			PolicyNaturalID id = policyNaturalID(rs);
			long replacement = rs.getLong("replacement_policy_id");
			PolicySurrogateID replacementID = rs.wasNull() ? null : new PolicySurrogateID(replacement);
			IdentifiablePolicy policy = new IdentifiablePolicy(id, new PolicySurrogateID(rs.getLong("policy_id")),
				replacementID,
				new PolicyCategory(rs.getString("category_name"), null), rs.getString("title"), rs.getString("description"), rs.getString("version"));
			policy.setStatus(status(rs, "status"));
			policy.setAssetAssessment(assetAssessment(rs));
			policy.setRulesAssessment(rulesAssessment(rs));
			return policy;
		}
	}

	private static final class PolicyGroupMapper extends SortablePaginatedRowMapper<IdentifiablePolicyGroup>
	{
		PolicyGroupMapper()
		{
			super(map("name").to("group_name"), map("title").to("title"));
		}

		@Override
		protected IdentifiablePolicyGroup processRow(ResultSet rs) throws SQLException
		{
			IdentifiablePolicyGroup group = new IdentifiablePolicyGroup(new PolicyGroupNaturalID(policyNaturalID(rs), rs.getString("group_name")),
				new PolicyGroupSurrogateID(rs.getLong("group_id")), rs.getString("title"), rs.getString("description"));
			group.setAssetAssessment(assetAssessment(rs));
			return group;
		}
	}

	private static final class PolicyItemMapper extends SortablePaginatedRowMapper<PolicyItem>
	{
		PolicyItemMapper()
		{
			super(map("id").to("item_id"), map("name").to("item_name"), map("title").to("title"));
		}

		@Override
		protected PolicyItem processRow(ResultSet rs) throws SQLException
		{
			PolicyItemType type = PolicyItemType.valueOf(rs.getString("item_type"));
			PolicyItem item = new PolicyItem(new PolicyItemSurrogateID(rs.getLong("item_id")), type, rs.getString("item_name"),
				rs.getString("title"), rs.getString("description"), PolicyItemType.RULE.equals(type) ? role(rs) : null, rs.getBoolean("has_override"));
			item.setAssetAssessment(assetAssessment(rs));
			if (PolicyItemType.GROUP.equals(type))
				item.setRulesAssessment(rulesAssessment(rs));
			return item;
		}
	}

	private static final class PolicyControlMapper extends SortablePaginatedRowMapper<PolicyControl>
	{
		PolicyControlMapper()
		{
			super(map("name").to("control_name"));
		}

		@Override
		protected PolicyControl processRow(ResultSet rs) throws SQLException
		{
			Timestamp published = rs.getTimestamp("published_date");
			return new PolicyControl(new PolicyControlNaturalID(ruleNaturalID(rs), rs.getString("control_name")), rs.getString("cce_item_id"),
				rs.getString("platform"), published == null ? null : published.toInstant());
		}
	}

	private static final class PolicyAssetMapper extends SortablePaginatedRowMapper<PolicyAsset>
	{
		private final PolicySurrogateID m_policyID;
		private final PolicyRuleSurrogateID m_ruleID;

		PolicyAssetMapper(PolicySurrogateID policyID, PolicyRuleSurrogateID ruleID)
		{
			super(map("ipAddress").to("ip_address"), map("hostname").to("hostname"), map("lastScanDate").to("last_scan_date"));
			m_policyID = policyID;
			m_ruleID = ruleID;
		}

		@Override
		protected PolicyAsset processRow(ResultSet rs) throws SQLException
		{
			PolicyAsset asset = new PolicyAsset(new AssetID(rs.getLong("asset_id")), m_policyID, m_ruleID, rs.getString("ip_address"),
				rs.getString("hostname"), null, rs.getString("cpe_name"));
			Timestamp lastScan = rs.getTimestamp("last_scan_date");
			asset.setLastScanDate(lastScan == null ? null : lastScan.toInstant());
			asset.setPolicyCount(rs.getInt("policy_count"));
			asset.setAssessment(assetAssessment(rs));
			return asset;
		}
	}
}
