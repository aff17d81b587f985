package com.belbeno.nex.domain.policy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What a policy scan keeps while its results come in: the number of enabled rules of each
 * policy, whether the results of each policy's rules may be inferred (all its rules loaded), and
 * the IDs of the policies of the controls category, whose results are mapped apart.
 */
public class PolicyScanStructures
{
	private final Map<PolicyID, Integer> m_enabledPolicyRuleCounts = new HashMap<>();
	private final Map<PolicyID, Boolean> m_policyRuleInferenceMap = new HashMap<>();
	private final Set<String> m_controlPolicies = new HashSet<>();

	/**
	 * @return The number of enabled rules of each policy of the scan, which callers fill.
	 */
	public Map<PolicyID, Integer> getEnabledPolicyRuleCounts()
	{
		return m_enabledPolicyRuleCounts;
	}

	/**
	 * @return Whether the rule results of each policy may be inferred, which callers fill.
	 */
	public Map<PolicyID, Boolean> getPolicyRuleInferenceMap()
	{
		return m_policyRuleInferenceMap;
	}

	/**
	 * @return The IDs of the control policies, which callers add to.
	 */
	public Set<String> getControlPolicies()
	{
		return m_controlPolicies;
	}
}
