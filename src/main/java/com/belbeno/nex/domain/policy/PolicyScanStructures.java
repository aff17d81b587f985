package com.belbeno.nex.domain.policy;

import java.util.HashSet;
import java.util.Set;

/**
 * What a policy scan keeps while its results come in: the IDs of the policies of the controls
 * category, whose results are mapped apart.
 */
public class PolicyScanStructures
{
	private final Set<String> m_controlPolicies = new HashSet<>();

	/**
	 * @return The IDs of the control policies, which callers add to.
	 */
	public Set<String> getControlPolicies()
	{
		return m_controlPolicies;
	}
}
