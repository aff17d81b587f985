package com.belbeno.nex.domain.policy.dao;

import com.belbeno.model.asset.assessment.policy.PolicyRuleNaturalID;
import com.belbeno.nex.domain.policy.IdentifiablePolicyRule;
import com.belbeno.nex.domain.policy.results.PolicyAssetAssessment;
import com.belbeno.nex.domain.policy.type.PolicyResultType;
import com.belbeno.nex.domain.policy.type.PolicyRuleRoleCodeType;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a row to a policy rule with its result: from the columns scope, benchmark_name,
 * benchmark_version, policy_name, rule_name, rule_id, role (its code), title, description,
 * rationale, remediation and status (the name of a result), and the asset assessment
 * (assets_passed, assets_failed, assets_not_applicable, assets_compliance,
 * assets_compliance_trend). Sorts by "name" and "title".
 */
public class IdentifiablePolicyRuleRowMapper extends SortablePaginatedRowMapper<IdentifiablePolicyRule>
{
	public IdentifiablePolicyRuleRowMapper()
	{
		super(map("name").to("rule_name"), map("title").to("title"));
	}

	@Override
	protected IdentifiablePolicyRule processRow(ResultSet rs) throws SQLException
	{
		IdentifiablePolicyRule rule = new IdentifiablePolicyRule(
			new PolicyRuleNaturalID(rs.getString("scope"), rs.getString("benchmark_name"), rs.getString("benchmark_version"),
				rs.getString("policy_name"), rs.getString("rule_name")),
			new PolicyRuleSurrogateID(rs.getLong("rule_id")), role(rs), rs.getString("title"), rs.getString("description"),
			rs.getString("rationale"), rs.getString("remediation"));
		rule.setStatus(status(rs, "status"));
		rule.setAssetAssessment(assetAssessment(rs));
		return rule;
	}

	/**
	 * @return The result that the column names, or {@code null}.
	 */
	public static PolicyResultType status(ResultSet rs, String column) throws SQLException
	{
		String status = rs.getString(column);
		return status == null ? null : PolicyResultType.valueOf(status);
	}

	/**
	 * @return The asset assessment of the row.
	 */
	public static PolicyAssetAssessment assetAssessment(ResultSet rs) throws SQLException
	{
		return new PolicyAssetAssessment(rs.getInt("assets_passed"), rs.getInt("assets_failed"), rs.getInt("assets_not_applicable"),
			status(rs, "status"), decimal(rs, "assets_compliance"), decimal(rs, "assets_compliance_trend"));
	}

	/**
	 * @return The value of the column, or {@code null} for SQL NULL.
	 */
	public static Double decimal(ResultSet rs, String column) throws SQLException
	{
		double value = rs.getDouble(column);
		return rs.wasNull() ? null : value;
	}

	/**
	 * @return The role that the "role" column codes, or {@code null}.
	 */
	public static PolicyRuleRoleCodeType role(ResultSet rs) throws SQLException
	{
		int role = rs.getInt("role");
		return rs.wasNull() ? null : PolicyRuleRoleCodeType.valueOf(PolicyRuleRoleCodeType.getPolicyRuleRoleName(role).toUpperCase());
	}
}
