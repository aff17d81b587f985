package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.plugin.oval.OvalClassEnumeration;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;

/**
 * Translates the result of an OVAL definition into the result of a policy check by the class of
 * the definition. A definition that evaluates true is compliant for the compliance, inventory and
 * miscellaneous classes; for the vulnerability and patch classes it finds the vulnerability or the
 * missing patch, so true fails the check and false passes it.
 */
public final class PolicyCheckResultOvalClassEnumerationTranslator {

    private PolicyCheckResultOvalClassEnumerationTranslator() {
    }

    /**
     * @param status the status of the definition's result, as {@link PolicyCheckResultType#getStatus()}
     *        gives it
     * @param ovalClass the class of the definition
     * @return the result of the policy check
     */
    public static PolicyCheckResultType fromPolicyCheckResultStatus(byte status, OvalClassEnumeration ovalClass) {
        PolicyCheckResultType result = PolicyCheckResultType.fromPolicyCheckResultStatus(status);
        if (ovalClass == OvalClassEnumeration.PATCH || ovalClass == OvalClassEnumeration.VULNERABILITY) {
            if (result == PolicyCheckResultType.PASS) {
                return PolicyCheckResultType.FAIL;
            }
            if (result == PolicyCheckResultType.FAIL) {
                return PolicyCheckResultType.PASS;
            }
        }
        return result;
    }
}
