package com.belbeno.model.asset.assessment.policy;

import com.belbeno.model.identity.IIdentifier;

import java.util.Objects;

/**
 * Identifies a policy rule by the natural key of its policy and the rule's ID within it.
 */
public class PolicyRuleNaturalID implements IIdentifier {

    private static final long serialVersionUID = 1L;

    private final PolicyNaturalID m_policyNaturalID;
    private final String m_ruleID;

    public PolicyRuleNaturalID(String scope, String benchmarkName, String benchmarkVersion, String policyID, String ruleID) {
        m_policyNaturalID = new PolicyNaturalID(scope, benchmarkName, benchmarkVersion, policyID);
        m_ruleID = ruleID;
    }

    public PolicyNaturalID getPolicyNaturalID() {
        return m_policyNaturalID;
    }

    public String getBenchmarkName() {
        return m_policyNaturalID.getBenchmarkName();
    }

    public String getBenchmarkVersion() {
        return m_policyNaturalID.getBenchmarkVersion();
    }

    public String getRuleID() {
        return m_ruleID;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PolicyRuleNaturalID && m_policyNaturalID.equals(((PolicyRuleNaturalID) other).m_policyNaturalID)
            && Objects.equals(m_ruleID, ((PolicyRuleNaturalID) other).m_ruleID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_policyNaturalID, m_ruleID);
    }

    @Override
    public String toString() {
        return m_policyNaturalID + ":" + m_ruleID;
    }
}
