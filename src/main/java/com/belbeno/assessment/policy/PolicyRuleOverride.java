package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionScope;
import com.belbeno.nex.system.user.User;

/**
 * An override of the results of a policy rule, on all assets or on one.
 */
public class PolicyRuleOverride extends BasePolicyOverride {

    private PolicyRuleID m_policyRuleID;

    public PolicyRuleOverride() {
    }

    public PolicyRuleOverride(PolicyRuleID policyRuleID, User submittedUser, PolicyCheckResultType oldResultType, PolicyCheckResultType newResultType,
                              String remark) {
        m_policyRuleID = policyRuleID;
        init(submittedUser, oldResultType, newResultType, remark);
    }

    @Override
    public PolicyRuleID getPolicyRuleID() {
        return m_policyRuleID;
    }

    @Override
    public void setPolicyRuleID(PolicyRuleID policyRuleID) {
        m_policyRuleID = policyRuleID;
    }

    /**
     * @return one asset when the override names an asset, else all assets
     */
    @Override
    public VulnerabilityExceptionScope getScope() {
        return getAssetID() == null ? VulnerabilityExceptionScope.ALL_DEVICE : VulnerabilityExceptionScope.SINGLE_DEVICE;
    }
}
