package com.belbeno.assessment.policy;

import java.util.Collection;

/**
 * Learns of policy rule overrides that are approved or removed.
 */
public interface IPolicyRuleOverrideListener {

    void approvedPolicyRuleOverride(Collection<BasePolicyOverride> overrides) throws Exception;

    void removedPolicyRuleOverride(Collection<BasePolicyOverride> overrides) throws Exception;
}
