package com.belbeno.nex.domain.policy;

import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;

/**
 * The result of one check of a policy rule on an asset, with its proof.
 */
public class PolicyRuleResult
{
	private final String m_checkID;
	private final PolicyCheckResultType m_result;
	private final String m_proof;

	public PolicyRuleResult(String checkID, PolicyCheckResultType result, String proof)
	{
		m_checkID = checkID;
		m_result = result;
		m_proof = proof;
	}

	public String getCheckID()
	{
		return m_checkID;
	}

	public PolicyCheckResultType getResult()
	{
		return m_result;
	}

	public String getProof()
	{
		return m_proof;
	}
}
