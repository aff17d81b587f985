package com.belbeno.nex.domain.policy.dao;

import com.belbeno.spring.jdbc.mapper.identity.TypeSafeLongIDRowMapper;

/**
 * Maps a row to the surrogate ID of a policy rule.
 */
public class PolicyRuleSurrogateIDRowMapper extends TypeSafeLongIDRowMapper<PolicyRuleSurrogateID>
{
	public PolicyRuleSurrogateIDRowMapper()
	{
		this("rule_id");
	}

	public PolicyRuleSurrogateIDRowMapper(String columnName)
	{
		super(columnName);
	}

	@Override
	protected PolicyRuleSurrogateID newInstance(Long id)
	{
		return new PolicyRuleSurrogateID(id);
	}
}
