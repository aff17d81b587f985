package com.belbeno.nex.domain.policy.dao;

import com.belbeno.spring.jdbc.mapper.identity.TypeSafeLongIDRowMapper;

/**
 * Maps a row to the surrogate ID of a policy.
 */
public class PolicySurrogateIDRowMapper extends TypeSafeLongIDRowMapper<PolicySurrogateID>
{
	public PolicySurrogateIDRowMapper()
	{
		this("policy_id");
	}

	public PolicySurrogateIDRowMapper(String columnName)
	{
		super(columnName);
	}

	@Override
	protected PolicySurrogateID newInstance(Long id)
	{
		return new PolicySurrogateID(id);
	}
}
