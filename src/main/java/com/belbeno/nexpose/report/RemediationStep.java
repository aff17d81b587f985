/*
 * Tracks one solution and everything it fixes. That covers the instance count per vulnerability,
 * identifier strings grouped by vulnerability ID, the distinct vulnerabilities in first-seen
 * order, and running totals of risk score and fix time. add is the only method that changes this
 * state. Ordering, equality and hashing use only the solution's ID.
 */
package com.belbeno.nexpose.report;

import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionFix;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RemediationStep implements Comparable<Object> {

    protected VulnerabilitySolution m_vSol;
    protected RemediationStep m_prereq;
    protected Map<Vulnerability, Integer> m_vulnInstances;
    /**
     * Identifiers are grouped by vulnerability ID and kept in ID order.
     */
    protected TreeMap<VulnerabilityNaturalID, List<String>> m_vulnIdents;
    protected List<Vulnerability> m_vulns;
    protected float m_riskScore;
    protected long m_fixSeconds;


    public RemediationStep(VulnerabilitySolution s) {
        m_vSol = s;
        m_vulnInstances = new HashMap<>();
        m_vulnIdents = new TreeMap<>();
        m_vulns = new ArrayList<>();
    }


    public VulnerabilitySolution getSolution() { return m_vSol; }
    public float getRiskScore() { return m_riskScore; }
    public long getFixSeconds() { return m_fixSeconds; }
    public int getVulnCount() { return m_vulns.size(); }
    public Iterator<Vulnerability> getVulns() { return m_vulns.iterator(); }


    public int getVulnInstances(Vulnerability vuln) {
        // The vulnerability must have been passed to add first; otherwise the lookup returns null
        // and unboxing it throws NullPointerException.
        return m_vulnInstances.get(vuln);
    }

    public Iterator<String> getVulnIdentifiers(Vulnerability vuln) {
        List<String> vulnList = m_vulnIdents.get(vuln.getID());
        // A vulnerability with no recorded identifiers gives an empty iterator.
        return vulnList == null ? Collections.emptyIterator() : vulnList.iterator();
    }


    // vulnIdent may be null or empty, in which case no identifier is recorded.
    public void add(Vulnerability vuln, String vulnIdent) {

        if (vulnIdent != null && vulnIdent.length() != 0) {
            // Identifiers accumulate per ID, and duplicates are kept.
            List<String> vulnList = m_vulnIdents.get(vuln.getID());
            if (vulnList == null) {
                vulnList = new ArrayList<>();
                m_vulnIdents.put(vuln.getID(), vulnList);
            }
            vulnList.add(vulnIdent);
        }


        Integer pvc = m_vulnInstances.get(vuln);
        Integer vc = (pvc == null ? 1 : pvc + 1);

        // For a new vulnerability with time T and a fix that is not per instance, the total is
        // reset to T, so it stays T however many vulnerabilities are added. A per-instance fix
        // adds T on every call, so three adds give 3T.
        if (pvc == null) {
            SolutionFix fix = m_vSol.getFix();
            // Per-instance fixes accumulate time across vulnerabilities; others count one solution time.
            m_fixSeconds = (fix != null && fix.isPerInstance() ? m_fixSeconds : 0) + m_vSol.getTimeSeconds();
            m_vulns.add(vuln);
        }
        else {
            SolutionFix fix = m_vSol.getFix();

            if (fix != null && fix.isPerInstance()) {
                m_fixSeconds += m_vSol.getTimeSeconds();
            }
        }

        m_vulnInstances.put(vuln, vc);
        // Risk grows by 0.02 times the severity on every call, repeats included. For example,
        // three adds at severity 10 give 0.6.
        m_riskScore += (float)0.02 * vuln.getVulnerabilitySeverity();
    }


    @Override
    public int hashCode() {
        // Identity rests on the solution's ID only, matching compareTo and equals.
        return m_vSol.getID().hashCode();
    }


    @Override
    public int compareTo(Object obj) {

        if (obj instanceof RemediationStep) {
            return m_vSol.getID().compareTo( ((RemediationStep)obj).m_vSol.getID() );
        }

        if (obj instanceof VulnerabilitySolution) {
            return m_vSol.getID().compareTo( ((VulnerabilitySolution)obj).getID() );
        }

        // Objects that are neither steps nor solutions are ordered by class name.
        return this.getClass().getName().compareTo(obj.getClass().getName());
    }


    @Override
    public boolean equals(Object obj) {
        return compareTo(obj) == 0;
    }
}
