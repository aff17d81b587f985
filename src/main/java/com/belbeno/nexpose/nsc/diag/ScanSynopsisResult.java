/*
 * Holds the distinct scan IDs found by the scan checks; both the status test and the synopsis test
 * use it as their result type.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.diagnostics.DiagTestResult;
import com.belbeno.nexpose.diagnostics.IDiagTest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ScanSynopsisResult extends DiagTestResult {

	/**
	 * A hash set, so adding an ID twice keeps one copy.
	 */
	protected Set<ScanID> m_scans = new HashSet<ScanID>();
	
	public ScanSynopsisResult(IDiagTest<?> test) {
		super(test);
	}

	public void addScan(ScanID scanID) {
		m_scans.add(scanID);
	}
	
	public Set<ScanID> getScans() {
		// Returns a read-only view; addScan is the only way to change the contents.
		return Collections.unmodifiableSet(m_scans);
	}
}
