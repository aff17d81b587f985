/*
 * Finds scans without synopsis data and recomputes the synopsis for each one. test() gets the set
 * of such scans from the scan repository, stores each ID in a ScanSynopsisResult and returns it
 * cast to the type parameter. fix() then walks the stored IDs and calls the scan service once per
 * scan. The setters store whatever they are given with no null check, so test needs the repository
 * set and fix needs the service set.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.assessment.policy.service.PolicyServiceException;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.risk.service.RiskServiceException;
import com.belbeno.nexpose.scan.ScanRepository;

import java.util.Set;

public class ScanSynopsisConsistencyTest<T extends ScanSynopsisResult> implements IDiagTest<T> {

    /**
     * Protected, so subclasses can reach the scan service directly.
     */
    protected ScanService m_scanService;
    private ScanRepository m_scanRepository;
    
	public void setScanService(ScanService scanService) {
		this.m_scanService = scanService;
	}

	public void setScanRepository(ScanRepository scanRepository) {
		this.m_scanRepository = scanRepository;
	}
	
    @Override
    public String getDescription() 
    {
        return "Scan Synopsis Consistency"; 
    }

	@Override
	public T test() throws DiagnosticsException {
        Text text = null;
        ScanSynopsisResult result = new ScanSynopsisResult(this);
        Paragraph p = null;
        UnorderedList ol = null;
       
        // Find scans without synopsis data
        Set<ScanID> scans = m_scanRepository.getScansWithoutSynopsis();
        // An empty set gives code 1 and a single message; otherwise each scan becomes a list item
        // and the code is 2.
        if (scans.isEmpty()) {
           
            result.setResult(1);
            p = new Paragraph();
            text = new Text("All scans have synopsis data.");
            p.addChild(text);           
            result.setInfo(p);
        } else {
           
        	ol = new UnorderedList();
        	for(ScanID id : scans) {
        		ListItem item = null;
        		
                result.setResult(2);
        		
        		text = new Text("Missing synopsis for scan id " + id + ".");
        		item = new ListItem();
        		item.addChild(text);
        		ol.addChild(item);
        		
        		result.addScan(id);
        		
        		// With debug logging on, the full list is shown; otherwise a count such as "4
        		// scans have missing synopsis." is shown instead, taken from the size of the whole
        		// set.
        		if (LoggerConstants.DEFAULT_LOGGER.isDebugEnabled()) {
        			result.setInfo(ol);
        		} else {
        			p = new Paragraph();
        			p.addChild(new Text(scans.size() + " scans have missing synopsis."));
        			result.setInfo(p); 
        		}
        	}
        }
        
        return (T) result;
	}

	@Override
	public void fix(T result) throws DiagnosticsException {
		
		// The cast lets the generic parameter reach getScans, which is declared on
		// ScanSynopsisResult.
		for (ScanID scanID : ((ScanSynopsisResult)result).getScans()) {
			final long start = System.currentTimeMillis();
			LoggerConstants.DEFAULT_LOGGER.warn(
					LogMessageBuilder.log("Inconsistency discovered for scan. Recomputing scan synopsis.").with(LogContext.context(scanID)));
			// Only the risk and policy service exceptions are caught. Either one stops the loop at
			// that scan, so earlier scans keep their new synopsis and later ones are not
			// attempted.
			try {
				m_scanService.updateSynopsis(scanID);
			} catch (RiskServiceException | PolicyServiceException e) {
				LoggerConstants.DEFAULT_LOGGER.error(
						LogMessageBuilder.log("Failed to recompute scan synopsis.").with(LogContext.context(scanID)), e);
				throw new DiagnosticsException(e);
			}
			LoggerConstants.DEFAULT_LOGGER.info(
					LogMessageBuilder.log("Scan synopsis inconsistency resolved.").withDuration(start).with(LogContext.context(scanID)));
		}
	}

}
