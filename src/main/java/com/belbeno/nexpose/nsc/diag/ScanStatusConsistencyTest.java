/*
 * Finds dispatched scans whose status is inconsistent and asks the scan service to correct them.
 * test() stores each reported scan ID in a ScanSynopsisResult and describes the scans in the
 * result info. fix() logs each stored ID and then passes the full set to the scan service in one
 * call. The scan service is injected through a setter that rejects null.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;
import com.belbeno.nexpose.nsc.scan.ScanService;

import java.util.List;
import java.util.Objects;

public class ScanStatusConsistencyTest implements IDiagTest<ScanSynopsisResult> {

	private ScanService scanService;
	
	public void setScanService(ScanService scanService) {
		this.scanService = Objects.requireNonNull(scanService, "The scan service cannot be null.");
	}
	
	@Override
	public String getDescription() {
		return "Scan Status Consistency";
	}

	@Override
	public ScanSynopsisResult test() throws DiagnosticsException {
		ScanSynopsisResult results = new ScanSynopsisResult(this);
		// Code 1 is the default; it changes to 2 only when at least one inconsistent scan is
		// reported.
		results.setResult(1);
		
		Text text = null;
        Paragraph paragraph = null;
        UnorderedList list = null;
		
		List<ScanID> inconsistentScans = scanService.getInconsistentDispatchedScans();
		
		if (inconsistentScans.size() == 0) {
			paragraph = new Paragraph();
            text = new Text("All scan statuses appear consistent.");
            paragraph.addChild(text);           
            results.setInfo(paragraph);
		} else {
			results.setResult(2);
			list = new UnorderedList();
			results.setInfo(list);
			ListItem listItem = null;
			// Each scan is both listed and stored, since fix() works from the stored IDs only.
			for (ScanID scanId : inconsistentScans) {
				text = new Text("Dispatched scan " + scanId + " is found in an inconsistent state.");
			    listItem = new ListItem();
			    listItem.addChild(text);
			    list.addChild(listItem);
			    results.addScan(scanId);
			}
		}
		
		return results;
	}

	@Override
	public void fix(ScanSynopsisResult result) throws DiagnosticsException {
		
		// Any throwable from the logging or the batch fix is logged at warn level and wrapped, so
		// a failure reaches the caller as a DiagnosticsException.
		try {
			for (ScanID scanID : result.getScans()) {
			    LoggerConstants.DEFAULT_LOGGER.info(
			    		"Inconsistency discovered for dispatched scan {}. Updating scan status.", scanID);
			}
			
			scanService.fixInconsistentScans(result.getScans());
		} catch (Throwable t) {
			LoggerConstants.DEFAULT_LOGGER.warn("Failed to update scan statuses.", t);
			throw new DiagnosticsException(t);
		}
	}

}
