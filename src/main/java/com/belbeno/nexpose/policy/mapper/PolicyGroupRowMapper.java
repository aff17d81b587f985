/*
 * Turns each row of a policy group query into a PolicyGroup attached to the policy and parent item
 * fixed at construction, so one mapper instance serves the groups of a single parent. It reads the
 * id, name, version, hidden flag, weight, description and title columns.
 */
package com.belbeno.nexpose.policy.mapper;

import com.belbeno.assessment.policy.IPolicyItemParent;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Policy Group row mapper.
 */
public class PolicyGroupRowMapper extends BaseRowMapper<PolicyGroup>
{
	private Policy m_policy;

	/** The parent Policy Item of all the mapped Policies in this row mapper. */
	private IPolicyItemParent m_parentItem;
	
	public PolicyGroupRowMapper(Policy policy, IPolicyItemParent parentItem)
	{
		m_policy = policy;
		m_parentItem = parentItem;
	}

	@Override
	protected PolicyGroup processRow(ResultSet rs) throws SQLException
	{
		long groupID = rs.getLong("group_id");
		String groupName = rs.getString("group_name");
		String version = rs.getString("version");
		boolean hidden = rs.getBoolean("hidden");
		BigDecimal weight = rs.getBigDecimal("weight");
		
		PolicyGroup policyGroup = new PolicyGroup(m_policy, groupName, version, m_parentItem, weight);
		policyGroup.setHidden(hidden);
		policyGroup.setDescription(rs.getString("description"));
		policyGroup.setTitle(rs.getString("title")); 
		// The group_id key is copied into the typed ID after construction, because the constructor
		// takes no ID.
		policyGroup.getTypedID().setUniqueID(groupID);;

		return policyGroup;
	}
}
