package com.belbeno.nex.domain.policy;

import com.belbeno.model.asset.assessment.policy.PolicyRuleNaturalID;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the surrogate IDs of policy rules by their natural IDs, as the repository finds them;
 * a rule that is not stored is looked up again each time.
 */
public class PolicyCacheService
{
	private final Map<PolicyRuleNaturalID, PolicyRuleSurrogateID> m_policyRuleIDs = new ConcurrentHashMap<>();
	private PolicyRepository m_policyRepository;

	public void setPolicyRepository(PolicyRepository policyRepository)
	{
		m_policyRepository = Objects.requireNonNull(policyRepository, "policy repository");
	}

	/**
	 * @return The surrogate ID of the rule, or {@code null} when no stored rule has the natural ID.
	 */
	public PolicyRuleSurrogateID getPolicyRuleID(PolicyRuleNaturalID ruleID)
	{
		PolicyRuleSurrogateID id = m_policyRuleIDs.get(ruleID);
		if (id == null)
		{
			id = m_policyRepository.getPolicyRuleID(ruleID);
			if (id != null)
				m_policyRuleIDs.put(ruleID, id);
		}
		return id;
	}
}
