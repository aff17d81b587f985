package com.belbeno.nex.domain.policy;

import com.belbeno.nex.domain.policy.dao.PolicyGroupSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.nsc.asset.AssetID;

import java.util.Objects;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Serves the policy API: the policies of the silo, their benchmarks, groups, rules, items and
 * controls, and their results on the assets. A lookup of what does not exist gives
 * {@code null}.
 */
public class PolicyService
{
	private PolicyRepository m_policyRepository;

	public void setPolicyRepository(PolicyRepository policyRepository)
	{
		m_policyRepository = Objects.requireNonNull(policyRepository, "policy repository");
	}

	public Page<IdentifiablePolicy> getPolicies(String filter, Pageable pageable)
	{
		return m_policyRepository.getPolicies(filter, pageable);
	}

	public Page<IdentifiablePolicy> getScannedPolicies(String filter, Pageable pageable)
	{
		return m_policyRepository.getScannedPolicies(filter, pageable);
	}

	public IdentifiablePolicy getPolicy(PolicySurrogateID policyID)
	{
		return m_policyRepository.getPolicy(policyID);
	}

	public PolicySummary getPolicySummary()
	{
		return m_policyRepository.getPolicySummary();
	}

	public IPolicyMetadata getPolicyMetadata(PolicySurrogateID policyID)
	{
		return m_policyRepository.getPolicyMetadata(policyID);
	}

	public IPolicyBenchmarkMetadata getPolicyBenchmarkMetadata(PolicySurrogateID policyID)
	{
		return m_policyRepository.getPolicyBenchmarkMetadata(policyID);
	}

	public Page<IdentifiablePolicy> getPoliciesForAsset(AssetID assetID, Pageable pageable)
	{
		return m_policyRepository.getAssetPolicies(assetID, pageable);
	}

	public Page<IdentifiablePolicy> getApplicablePoliciesForAsset(AssetID assetID, Pageable pageable)
	{
		return m_policyRepository.getApplicableAssetPolicies(assetID, pageable);
	}

	public Page<PolicyAsset> getPolicyAssetResults(PolicySurrogateID policyID, Pageable pageable)
	{
		return m_policyRepository.getPolicyAssetResults(policyID, null, null, false, pageable);
	}

	public Page<PolicyAsset> getApplicablePolicyAssetResults(PolicySurrogateID policyID, Pageable pageable)
	{
		return m_policyRepository.getPolicyAssetResults(policyID, null, null, true, pageable);
	}

	public PolicyAsset getPolicyAssetResult(PolicySurrogateID policyID, AssetID assetID)
	{
		return m_policyRepository.getPolicyAssetResult(policyID, null, null, assetID);
	}

	public Page<IdentifiablePolicyGroup> getPolicyGroups(PolicySurrogateID policyID, Pageable pageable)
	{
		return m_policyRepository.getPolicyGroups(policyID, pageable);
	}

	public IdentifiablePolicyGroup getPolicyGroup(PolicyGroupSurrogateID groupID, PolicySurrogateID policyID)
	{
		return m_policyRepository.getPolicyGroup(groupID, policyID);
	}

	public Page<PolicyAsset> getPolicyGroupAssetResults(PolicySurrogateID policyID, PolicyGroupSurrogateID groupID, Pageable pageable)
	{
		return m_policyRepository.getPolicyAssetResults(policyID, groupID, null, false, pageable);
	}

	public Page<PolicyAsset> getApplicablePolicyGroupAssetResults(PolicySurrogateID policyID, PolicyGroupSurrogateID groupID,
		Pageable pageable)
	{
		return m_policyRepository.getPolicyAssetResults(policyID, groupID, null, true, pageable);
	}

	public PolicyAsset getPolicyGroupAssetResult(PolicySurrogateID policyID, PolicyGroupSurrogateID groupID, AssetID assetID)
	{
		return m_policyRepository.getPolicyAssetResult(policyID, groupID, null, assetID);
	}

	public Page<PolicyItem> getPolicyChildren(PolicySurrogateID policyID, Pageable pageable)
	{
		return m_policyRepository.getPolicyChildren(null, policyID, null, pageable);
	}

	public Page<PolicyItem> getPolicyGroupChildren(PolicySurrogateID policyID, PolicyGroupSurrogateID groupID, Pageable pageable)
	{
		return m_policyRepository.getPolicyChildren(null, policyID, groupID, pageable);
	}

	public Page<PolicyItem> getAssetPolicyChildren(AssetID assetID, PolicySurrogateID policyID, Pageable pageable)
	{
		return m_policyRepository.getPolicyChildren(assetID, policyID, null, pageable);
	}

	public Page<PolicyItem> getAssetPolicyGroupChildren(AssetID assetID, PolicySurrogateID policyID, PolicyGroupSurrogateID groupID,
		Pageable pageable)
	{
		return m_policyRepository.getPolicyChildren(assetID, policyID, groupID, pageable);
	}

	public Page<IdentifiablePolicyRule> getPolicyRules(PolicySurrogateID policyID, Pageable pageable)
	{
		return m_policyRepository.getPolicyRules(null, policyID, null, pageable);
	}

	public Page<IdentifiablePolicyRule> getAssetPolicyRules(AssetID assetID, PolicySurrogateID policyID, Pageable pageable)
	{
		return m_policyRepository.getPolicyRules(assetID, policyID, null, pageable);
	}

	public Page<IdentifiablePolicyRule> getPolicyGroupRulesWithAssetAssessment(PolicySurrogateID policyID, PolicyGroupSurrogateID groupID,
		AssetID assetID, Pageable pageable)
	{
		return m_policyRepository.getPolicyRules(assetID, policyID, groupID, pageable);
	}

	public IdentifiablePolicyRule getPolicyRule(PolicyRuleSurrogateID ruleID)
	{
		return m_policyRepository.getPolicyRule(ruleID);
	}

	public Page<PolicyControl> getPolicyControls(PolicyRuleSurrogateID ruleID, Pageable pageable)
	{
		return m_policyRepository.getPolicyControls(ruleID, pageable);
	}

	public PolicyProof getPolicyRuleRemediation(PolicyRuleSurrogateID ruleID)
	{
		return m_policyRepository.getPolicyRuleText(ruleID, "remediation");
	}

	public PolicyProof getPolicyRuleRationale(PolicyRuleSurrogateID ruleID)
	{
		return m_policyRepository.getPolicyRuleText(ruleID, "rationale");
	}

	public Page<PolicyAsset> getPolicyRuleAssetResults(PolicySurrogateID policyID, PolicyRuleSurrogateID ruleID, Pageable pageable)
	{
		return m_policyRepository.getPolicyAssetResults(policyID, null, ruleID, false, pageable);
	}

	public Page<PolicyAsset> getApplicablePolicyRuleAssetResults(PolicySurrogateID policyID, PolicyRuleSurrogateID ruleID, Pageable pageable)
	{
		return m_policyRepository.getPolicyAssetResults(policyID, null, ruleID, true, pageable);
	}

	public PolicyAsset getPolicyRuleAssetResult(PolicySurrogateID policyID, PolicyRuleSurrogateID ruleID, AssetID assetID)
	{
		return m_policyRepository.getPolicyAssetResult(policyID, null, ruleID, assetID);
	}

	public PolicyProof getPolicyRuleAssetResultProof(PolicyRuleSurrogateID ruleID, AssetID assetID)
	{
		return m_policyRepository.getPolicyRuleAssetResultProof(ruleID, assetID);
	}
}
