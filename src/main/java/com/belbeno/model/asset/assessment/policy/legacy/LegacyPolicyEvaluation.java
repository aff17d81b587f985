package com.belbeno.model.asset.assessment.policy.legacy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The evaluation of a legacy policy on an asset: its results, in the order they were added.
 */
public class LegacyPolicyEvaluation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_policyClass;
    private final String m_policyName;
    private final List<LegacyPolicyResult> m_results = new ArrayList<>();

    public LegacyPolicyEvaluation(String policyClass, String policyName) {
        m_policyClass = policyClass;
        m_policyName = policyName;
    }

    public String getPolicyClass() {
        return m_policyClass;
    }

    public String getPolicyName() {
        return m_policyName;
    }

    public List<LegacyPolicyResult> getResults() {
        return m_results;
    }

    private void add(LegacyPolicyResult result, LegacyPolicyResultStatus status) {
        if (result.getStatus() != status) {
            throw new IllegalArgumentException("A " + result.getStatus() + " result cannot be added as " + status + ".");
        }
        m_results.add(result);
    }

    public void addConformance(LegacyPolicyResult result) {
        add(result, LegacyPolicyResultStatus.RESULT_CONFORMANCE);
    }

    public void addViolation(LegacyPolicyResult result) {
        add(result, LegacyPolicyResultStatus.RESULT_VIOLATION);
    }

    public void addError(LegacyPolicyResult result) {
        add(result, LegacyPolicyResultStatus.RESULT_ERROR);
    }

    public void addSkipped(LegacyPolicyResult result) {
        add(result, LegacyPolicyResultStatus.RESULT_SKIPPED);
    }
}
