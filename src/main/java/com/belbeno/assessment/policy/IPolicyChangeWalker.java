package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.BasePolicyObjectID;

/**
 * Learns the differences between two versions of a policy, one object at a time, from
 * {@link Policy#findDifferences(Policy, IPolicyChangeWalker)}.
 */
public interface IPolicyChangeWalker {

    /**
     * The object is in the old policy only.
     */
    <T extends BasePolicyObjectID> void removePolicyObject(BasePolicyObject<T> policyObject);

    /**
     * The object is in the new policy only.
     */
    <T extends BasePolicyObjectID> void newPolicyObject(BasePolicyObject<T> policyObject);

    /**
     * The object is in both policies and differs.
     */
    <T extends BasePolicyObjectID> void changedPolicyObject(BasePolicyObject<?> oldPolicyObject, BasePolicyObject<T> newPolicyObject);

    /**
     * Writes what the walk has collected.
     */
    void updatePolicyObjects();
}
