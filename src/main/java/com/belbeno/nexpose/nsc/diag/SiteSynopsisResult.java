/*
 * Holds the site IDs a site synopsis check flagged, in two separate sets: sites that lack a
 * synopsis and sites whose synopsis is outdated. The fix step inserts synopses for the first set
 * and updates the second.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.diagnostics.DiagTestResult;
import com.belbeno.nexpose.diagnostics.IDiagTest;

import java.util.HashSet;
import java.util.Set;

public class SiteSynopsisResult extends DiagTestResult {

	protected final Set<SiteID> m_missingSiteIDs = new HashSet<SiteID>();
	protected final Set<SiteID> m_outdatedSiteIDs = new HashSet<SiteID>();
	
	public SiteSynopsisResult(IDiagTest<?> test) {
		super(test);
	}

	public void addMissingSiteID(SiteID id) {
		m_missingSiteIDs.add(id);
	}
	
	/**
	 * Both getters return the live sets, not copies.
	 */
	public Set<SiteID> getMissingSiteIDs() {
		return m_missingSiteIDs;
	}
	
	public void addOutdatedSiteID(SiteID id) {
		m_outdatedSiteIDs.add(id);
	}
	
	public Set<SiteID> getOutdatedSiteIDs() {
		return m_outdatedSiteIDs;
	}
}
