/*
 * Holds the sites whose deletion is unfinished, in the order the test found them, for fix() to
 * process.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.diagnostics.DiagTestResult;
import com.belbeno.nexpose.diagnostics.IDiagTest;

import java.util.ArrayList;
import java.util.List;

public class DeletedSitesResult extends DiagTestResult {

    protected List<SiteID> m_sites = new ArrayList<>();

    public DeletedSitesResult(IDiagTest<?> test) {
        super(test);
    }

    public void addSite(SiteID id) {
        // Duplicates are dropped while insertion order is kept. contains is a linear scan, so
        // adding n sites costs up to n*(n-1)/2 comparisons.
        if (!m_sites.contains(id)) {
            m_sites.add(id);
        }
    }

    /**
     * Returns the live list, so changes made by callers affect this result.
     */
    public List<SiteID> getSites() {
        return m_sites;
    }
}
