package com.belbeno.model.asset.assessment.policy.legacy;

/**
 * The outcomes of a check of a legacy policy.
 */
public enum LegacyPolicyResultStatus {
    RESULT_CONFORMANCE,
    RESULT_VIOLATION,
    RESULT_ERROR,
    RESULT_SKIPPED
}
