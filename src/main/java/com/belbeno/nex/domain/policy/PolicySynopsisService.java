package com.belbeno.nex.domain.policy;

import com.belbeno.model.asset.assessment.policy.PolicyOverrideID;

import java.util.List;
import java.util.Objects;

/**
 * Keeps the assets' policy and rule synopses up to date when overrides change their results.
 */
public class PolicySynopsisService
{
	private PolicyRepository m_policyRepository;

	public void setPolicyRepository(PolicyRepository policyRepository)
	{
		m_policyRepository = Objects.requireNonNull(policyRepository, "policy repository");
	}

	/**
	 * Recomputes the synopses of the assets that the overrides apply to.
	 */
	public void updatePolicySynopsis(List<PolicyOverrideID> policyOverrideIDs) throws Exception
	{
		m_policyRepository.updatePolicySynopsis(policyOverrideIDs);
	}
}
