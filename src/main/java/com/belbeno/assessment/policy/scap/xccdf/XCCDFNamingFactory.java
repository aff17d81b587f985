package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.nex.domain.policy.PolicyID;

/**
 * Names the built-in XCCDF policies for display: a built-in profile is named by its benchmark's
 * title and its own, since profiles of different benchmarks often share a title (such as
 * "Level 1"). Custom policies keep the titles that their authors gave them.
 */
public final class XCCDFNamingFactory {

    private XCCDFNamingFactory() {
    }

    /**
     * @return the display title of the built-in policy, or null for a custom policy or a policy
     *         that is not loaded
     */
    public static String getPolicyTitle(PolicyID policyID) {
        if (policyID == null || !PolicyBenchmark.isBuiltInBenchmark(policyID.getPolicyBenchmarkID())) {
            return null;
        }
        Policy policy = PolicyManager.getInstance().getPolicy(policyID);
        if (policy == null || policy.getTitle() == null) {
            return null;
        }
        String benchmarkTitle = policy.getPolicyBenchmark().getTitle();
        if (benchmarkTitle == null || benchmarkTitle.isEmpty() || policy.getTitle().startsWith(benchmarkTitle)) {
            return policy.getTitle();
        }
        return benchmarkTitle + ": " + policy.getTitle();
    }
}
