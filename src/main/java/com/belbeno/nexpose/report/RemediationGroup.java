/*
 * Groups the remediation steps for one target, with one step per distinct solution, and keeps
 * running totals of risk score and fix time. Each add forwards the vulnerability to its step and
 * folds in only the change in that step's totals, so the group totals always equal the sum over
 * its steps. Ordering, equality and hashing all rest on the appliesTo string.
 */
package com.belbeno.nexpose.report;

import com.belbeno.fingerprint.IFingerprint;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RemediationGroup {

    protected String m_appliesTo;
    protected Map<VulnerabilitySolution, RemediationStep> m_fixes;
    protected float m_riskScore;
    protected long m_fixSeconds;


    public RemediationGroup(String appliesTo) {
        m_appliesTo = appliesTo;
        m_fixes = new HashMap<>();
    }


    public String getAppliesTo() { return m_appliesTo; }

    public float getRiskScore() { return m_riskScore; }
    public long getFixSeconds() { return m_fixSeconds; }
    public int getStepCount() { return m_fixes.size(); }
    public Iterator<RemediationStep> getSteps() { return m_fixes.values().iterator(); }

    public boolean hasFix(VulnerabilitySolution fix) { return m_fixes.containsKey(fix); }


    public void add(Vulnerability vuln, VulnerabilitySolution fix, String vulnIdent) {

        float prevRisk = 0;
        long prevSeconds = 0;
        RemediationStep step = m_fixes.get(fix);

        if (step == null) {
            step = new RemediationStep(fix);
            m_fixes.put(fix, step);
        }
        else {
            prevRisk = step.getRiskScore();
            prevSeconds = step.getFixSeconds();
        }

        step.add(vuln, vulnIdent);
        // Only the change is added, so a step is not counted twice. For example, if a step's risk
        // goes from 0.4 to 0.6, the group gains 0.2, not 0.6.
        m_riskScore += step.getRiskScore() - prevRisk;
        m_fixSeconds += step.getFixSeconds() - prevSeconds;
    }


    public int compareTo(Object obj) {
        if (obj instanceof RemediationGroup) {
            obj = ((RemediationGroup)obj).m_appliesTo;
            // When both appliesTo values are null they compare equal. A null on either side alone
            // makes this group sort lower.
            if (obj == null) return m_appliesTo == null ? 0 : -1;
            if (m_appliesTo == null) return -1;
            return m_appliesTo.compareTo((String)obj);
        }
        // Fingerprints are matched against the text of their toString.
        if (obj instanceof IFingerprint) {
            if (m_appliesTo == null) return -1;
            return m_appliesTo.compareTo(obj.toString());
        }
        // Any other type is ordered by class name.
        return this.getClass().getName().compareTo(obj.getClass().getName());
    }


    @Override
    public boolean equals(Object obj) {
        return compareTo(obj) == 0;
    }


    @Override
    public int hashCode() {
        // Hashes only appliesTo, which keeps hashing consistent with equals between groups.
        return m_appliesTo == null ? 0 : m_appliesTo.hashCode();
    }
}
