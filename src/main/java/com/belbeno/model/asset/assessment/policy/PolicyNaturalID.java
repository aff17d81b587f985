package com.belbeno.model.asset.assessment.policy;

import com.belbeno.model.identity.IIdentifier;

import java.util.Objects;

/**
 * Identifies a policy by its natural key: the scope of its benchmark, the benchmark's name and
 * version, and the policy's ID within the benchmark.
 */
public class PolicyNaturalID implements IIdentifier {

    private static final long serialVersionUID = 1L;

    private final String m_scope;
    private final String m_benchmarkName;
    private final String m_benchmarkVersion;
    private final String m_policyID;

    public PolicyNaturalID(String scope, String benchmarkName, String benchmarkVersion, String policyID) {
        m_scope = scope;
        m_benchmarkName = benchmarkName;
        m_benchmarkVersion = benchmarkVersion;
        m_policyID = policyID;
    }

    public String getScope() {
        return m_scope;
    }

    public String getBenchmarkName() {
        return m_benchmarkName;
    }

    public String getBenchmarkVersion() {
        return m_benchmarkVersion;
    }

    public String getPolicyID() {
        return m_policyID;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PolicyNaturalID)) {
            return false;
        }
        PolicyNaturalID id = (PolicyNaturalID) other;
        return Objects.equals(m_scope, id.m_scope) && Objects.equals(m_benchmarkName, id.m_benchmarkName)
            && Objects.equals(m_benchmarkVersion, id.m_benchmarkVersion) && Objects.equals(m_policyID, id.m_policyID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_scope, m_benchmarkName, m_benchmarkVersion, m_policyID);
    }

    @Override
    public String toString() {
        return m_scope + ":" + m_benchmarkName + ":" + m_benchmarkVersion + ":" + m_policyID;
    }
}
