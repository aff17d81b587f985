/*
 * A diagnostic test that treats every scan returned by getLocalScans as still running. test()
 * records code 1 when there are none, or code 2 with a list, and keeps each scan ID in the result.
 * fix() hands those IDs to the scan service to be set to aborted, then continues with the
 * superclass fix.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;

import java.util.Set;

public class AbortedScanTest extends ScanSynopsisConsistencyTest<ScanSynopsisResult> {


    @Override
    public String getDescription() {
        return "Aborted Scans";
    }

    @Override
    public ScanSynopsisResult test() throws DiagnosticsException {

        ScanSynopsisResult result = new ScanSynopsisResult(this);

        Text text = null;
        ListItem listItem = null;
        UnorderedList list = null;

        // m_scanService is inherited from ScanSynopsisConsistencyTest; despite its prefix, m_scans
        // is a local variable.
        Set<ScanID> m_scans = m_scanService.getLocalScans();
        if (m_scans.size() == 0)
        {
            // Code 1 means nothing was found, and code 2 means findings the fix can act on.
            result.setResult(1);
            Paragraph p = new Paragraph();
            p.addChild(new Text("No aborted scans were found."));
            result.setInfo(p);
        } else {
            list = new UnorderedList();
            result.setResult(2);
            // The list is attached before the loop and filled in place, so the result sees every
            // item added below.
            result.setInfo(list);
            for (ScanID scanID : m_scans) {
                text = new Text("Local scan with id " + scanID + " is still running.");
                listItem = new ListItem();
                listItem.addChild(text);
                list.addChild(listItem);
                result.addScan(scanID);
            }
        }

        return result;
    }

    @Override
    public void fix(ScanSynopsisResult result) throws DiagnosticsException {
        try {
            LoggerConstants.DEFAULT_LOGGER.info("Starting repair of scan status. Setting local running scans to aborted.");
            m_scanService.setScansToAborted(result.getScans());
            LoggerConstants.DEFAULT_LOGGER.info("Finished repair of scan status.");
        } catch (Throwable t) {
            LoggerConstants.DEFAULT_LOGGER.warn("Failed repair of scan status.", t);
            // Any Throwable is logged and wrapped, so super.fix is skipped when marking scans
            // aborted fails.
            throw new DiagnosticsException(t);
        }
        // Reached only after setScansToAborted succeeded.
        super.fix(result);
    }
}
