package com.belbeno.assessment.policy.plugin.policy;

import com.belbeno.assessment.policy.plugin.oval.OvalClassEnumeration;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.nex.domain.policy.PolicyCheckID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A policy check as the policy check jars (PCK) hold it: its ID, the class of the OVAL definition
 * that it runs, and its tests (OVAL criteria and the variables that they use).
 */
public class PolicyCheck {

    private final PolicyCheckID m_policyCheckID;
    private final OvalClassEnumeration m_policyClass;
    private final List<ITest> m_tests;

    public PolicyCheck(PolicyCheckID policyCheckID, OvalClassEnumeration policyClass, List<? extends ITest> tests) {
        m_policyCheckID = policyCheckID;
        m_policyClass = policyClass;
        m_tests = Collections.unmodifiableList(new ArrayList<ITest>(tests));
    }

    public PolicyCheckID getPolicyCheckID() {
        return m_policyCheckID;
    }

    /**
     * @return the class of the check's OVAL definition
     */
    public OvalClassEnumeration getPolicyClass() {
        return m_policyClass;
    }

    /**
     * @return the check's tests, in order
     */
    public Iterator<ITest> getTests() {
        return m_tests.iterator();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PolicyCheck && Objects.equals(m_policyCheckID, ((PolicyCheck) other).m_policyCheckID);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_policyCheckID);
    }

    @Override
    public String toString() {
        return String.valueOf(m_policyCheckID);
    }
}
