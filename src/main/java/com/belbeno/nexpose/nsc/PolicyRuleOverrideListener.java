package com.belbeno.nexpose.nsc;

import com.belbeno.assessment.policy.BasePolicyOverride;
import com.belbeno.assessment.policy.IPolicyRuleOverrideListener;
import com.belbeno.model.asset.assessment.policy.PolicyOverrideID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nexpose.policy.PolicyRepository;
import com.belbeno.nexpose.policy.PolicyService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of the {@link IPolicyRuleOverrideListener} interface. This
 * listener will:
 * <ul>
 * <li>1) update the policy id within any overrides if necessary - that is, if an
 * override has a PolicyRuleID object which contains a PolicyID without a unique
 * id, retarget that PolicyID to the typed id of that policy</li>
 * <li>2) update the policy asset synopses for any approved/removed policy
 * overrides</li>
 * </ul>
 */
public class PolicyRuleOverrideListener implements IPolicyRuleOverrideListener {

	/**
	 * The policy repository that will be used for retargeting any PolicyIDs
	 * without a unique id within the policy overrides listed in
	 * approval/removal requests.
	 */
	private PolicyRepository m_policyRepository;

	/**
	 * The policy service that will be used for updating the policy asset
	 * synopses.
	 */
	private PolicyService m_policyService;

	/**
	 * Sets the policy repository processor that should be used to carry out any
	 * policy related database operations
	 * 
	 * @param policyRepository
	 *            The processor that should be used to process any policy
	 *            related database operations
	 * @see PolicyRepository
	 */
	public void setPolicyRepository(PolicyRepository policyRepository) {
		// Must be set before any override callback, because processPolicyRuleOverride uses the
		// repository without a null check.
		if (policyRepository == null) {
			throw new IllegalArgumentException("The policy repository parameter cannot be null");
		}

		this.m_policyRepository = policyRepository;
	}

	/**
	 * Sets the policy service that should be used to carry out some policy
	 * related services.
	 * 
	 * @param service
	 *            The service that should be used.
	 */
	public void setPolicyService(PolicyService service) {
		// validate the parameters
		Objects.requireNonNull(service, "The policy service parameter cannot be null");

		// assign the services.
		this.m_policyService = service;
	}

	/**
	 * @see com.belbeno.assessment.policy.IPolicyRuleOverrideListener#approvedPolicyRuleOverride(Collection)
	 */
	@Override
	public void approvedPolicyRuleOverride(Collection<BasePolicyOverride> overrides) throws Exception {
		// update the policy id within an override (if necessary)
		processPolicyRuleOverride(overrides);
		// update pas using the ids.
		updatePolicyAssetSynopses(overrides);
	}

	/**
	 * @see com.belbeno.assessment.policy.IPolicyRuleOverrideListener#removedPolicyRuleOverride(Collection)
	 */
	@Override
	public void removedPolicyRuleOverride(Collection<BasePolicyOverride> overrides) throws Exception {
		// update the policy id within an override (if necessary)
		processPolicyRuleOverride(overrides);

		// Update the synopses with the overrides ids
		updatePolicyAssetSynopses(overrides);
	}

	/**
	 * Processes a collection of policy overrides, updating the PolicyIDs within
	 * any overrides that do not carry a unique id to reference the typed id of
	 * the policy instead.
	 * 
	 * @param policyOverrides
	 *            The collection of policy overrides that will be processed,
	 *            updating the PolicyIDs within them, if necessary
	 */
	private void processPolicyRuleOverride(Collection<BasePolicyOverride> policyOverrides) {
		// Both listener callbacks pass through here first, so a null collection is rejected before
		// any synopsis update runs.
		if (policyOverrides == null) {
			throw new IllegalArgumentException("The overrides parameter cannot be null");
		}

		// Holds ids already handled in this call, with each id stored as both key and value.
		Map<PolicyID, PolicyID> currentPolicyIDs = new HashMap<PolicyID, PolicyID>();
		for (BasePolicyOverride policyOverride : policyOverrides) {
			// Every override must carry a rule id with a policy id; a null in that chain throws
			// NullPointerException.
			PolicyID policyID = policyOverride.getPolicyRuleID().getPolicyID();
			// Ids that already carry a unique id are left on the override unchanged and are only
			// recorded.
			if (policyID.hasUniqueID()) {
				// check if we've already run the policy id
				if (!currentPolicyIDs.containsKey(policyID)) {
					currentPolicyIDs.put(policyID, policyID);
				}

				continue;
			}

			PolicyID currentPolicyID = null;
			if (!currentPolicyIDs.containsKey(policyID)) {
				// The override is retargeted to the typed id of the policy found in the
				// repository.
				currentPolicyID = this.m_policyRepository.getPolicy(policyID, false).getTypedID();
				currentPolicyIDs.put(currentPolicyID, currentPolicyID);
			} else {
				currentPolicyID = currentPolicyIDs.get(policyID);
			}
			// update the policy ruleID.
			policyOverride.setPolicyRuleID(new PolicyRuleID(currentPolicyID, policyOverride.getPolicyRuleID().getID()));
		}
	}

	/**
	 * Updates the policy asset synopses for the given collection of policy
	 * overrides.
	 * 
	 * @param policyOverrides
	 *            The collection of policy overrides that may have an effect on
	 *            assets and asset summary synopses.
	 * @throws Exception
	 *             Any exceptions that happen
	 */
	private void updatePolicyAssetSynopses(Collection<BasePolicyOverride> policyOverrides) throws Exception {
		// since the overrides will be already updated, let's update the
		// synopses
		List<PolicyOverrideID> policyOverrideIDs = new ArrayList<PolicyOverrideID>();
		// This runs after processPolicyRuleOverride in both callbacks, so the overrides already
		// carry their updated rule ids. getID() must return a Long; any other type throws
		// ClassCastException.
		for (BasePolicyOverride policyOverride : policyOverrides) {
			policyOverrideIDs.add(new PolicyOverrideID((Long) policyOverride.getPolicyOverrideID().getID()));
		}
		// invoke the policy asset synopsis pump.
		this.m_policyService.updatePolicySynopses(policyOverrideIDs);
	}
}
