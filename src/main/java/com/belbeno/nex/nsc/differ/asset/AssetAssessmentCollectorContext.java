package com.belbeno.nex.nsc.differ.asset;

import com.belbeno.model.asset.assessment.policy.PolicyNaturalID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.context.AssetCollectorContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * What a collection of assessments looked at: the asset properties of its collector context, and the
 * vulnerabilities and policies that it checked. When the assessments of an asset are compared, what
 * was not looked at is kept as it was, and only what was looked at and not found is gone.
 */
public class AssetAssessmentCollectorContext
{
	private final AssetCollectorContext m_collectorContext;
	private boolean m_discoveryOnly;
	private Set<VulnerabilityNaturalID> m_vulnerabilities;
	private Set<PolicyNaturalID> m_policies;

	/**
	 * A context that checked every vulnerability and policy.
	 *
	 * @param collectorContext The asset properties that were collected.
	 */
	public AssetAssessmentCollectorContext(AssetCollectorContext collectorContext)
	{
		m_collectorContext = collectorContext;
	}

	public AssetCollectorContext getCollectorContext()
	{
		return m_collectorContext;
	}

	/**
	 * @param discoveryOnly Whether the collection only discovered assets, and checked no vulnerability or
	 *        policy.
	 * @return This context.
	 */
	public AssetAssessmentCollectorContext discoveryOnly(boolean discoveryOnly)
	{
		m_discoveryOnly = discoveryOnly;
		return this;
	}

	/**
	 * @param vulnerabilities The vulnerabilities that were checked, or null for all.
	 * @return This context.
	 */
	public AssetAssessmentCollectorContext vulnerabilities(Collection<? extends VulnerabilityNaturalID> vulnerabilities)
	{
		m_vulnerabilities = vulnerabilities == null ? null : new HashSet<>(vulnerabilities);
		return this;
	}

	/**
	 * @param policies The policies that were checked, or null for all.
	 * @return This context.
	 */
	public AssetAssessmentCollectorContext policies(Collection<? extends PolicyNaturalID> policies)
	{
		m_policies = policies == null ? null : new HashSet<>(policies);
		return this;
	}

	/**
	 * @return Whether the vulnerability was checked.
	 */
	public boolean assessed(VulnerabilityNaturalID vulnerabilityID)
	{
		return !m_discoveryOnly && (m_vulnerabilities == null || m_vulnerabilities.contains(vulnerabilityID));
	}

	/**
	 * @return Whether the policy was checked.
	 */
	public boolean assessed(PolicyNaturalID policyID)
	{
		return !m_discoveryOnly && (m_policies == null || m_policies.contains(policyID));
	}
}
