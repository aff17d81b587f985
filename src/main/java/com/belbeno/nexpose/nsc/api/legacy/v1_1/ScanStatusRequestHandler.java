/*
 * Answers a ScanStatus API call with a single self-closing XML element carrying the scan ID,
 * engine ID and status. handleRequest finds the site that owns the scan in the current silo and
 * checks that the user's privileges on that site allow viewing scan activity; otherwise it reports
 * an error. For a distributed scan the engine is the one the scan was dispatched to, and for any
 * other scan it is the engine named "Local scan engine". startElement accepts only a
 * ScanStatusRequest root before handing it to the base class.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.scan.IMasterScanManager;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.SiteServiceException;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ScanStatusRequestHandler extends ScanRequestHandler {

	public ScanStatusRequestHandler() {
	}

	@Override
	protected String getRequestType() {
		return "ScanStatus";
	}

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, SiteServiceException {
		Writer writer = response.getWriter();

		// This placeholder is always replaced by getScanStatus before it is written, because the
		// error branch writes no status.
		String scanStatus = "unknown";

		SiteService siteService = NexsharedAvoidUsingMeBeanProvider.getSiteService();
		ScanEngineService scanEngineService = NexsharedAvoidUsingMeBeanProvider.getScanEngineService();
		SiloID siloID = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID();
		UserPrivilegeRepository userPrivilegeRepo = NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository();
		UserID userID = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser().getID();
		IMasterScanManager scanManager = NSC.getScanManager();
		SiloScanID siloScanID = new SiloScanID(siloID, m_scanID);
		Site site = siteService.getSite(siloScanID);
		// Privileges are looked up only when the site exists. A scan with no site leaves this null
		// and takes the error branch, as does a user who lacks the privilege.
		SitePrivileges sitePrivileges = site == null ? null : userPrivilegeRepo.getSitePrivileges(userID, site.getID());
		if (site != null && sitePrivileges.canViewScanActivity()) {
			ScanEngineService service = scanEngineService;

			ScanStatistics scanStatistics = scanManager.getScanStatistics(siloScanID);
			EngineID engineID = null;
			if (scanManager.isDistributedScan(siloScanID)) {
				engineID = service.getDispatchedScanEngineID(siloScanID);
			} else {
				engineID = service.getScanEngineID("Local scan engine");
			}
			// The status text comes from the inherited getScanStatus mapping of the statistics'
			// status value.
			scanStatus = getScanStatus(scanStatistics.status());

			writer.write("<ScanStatusResponse success=\"1\" scan-id=\"");
			writer.write(Long.toString(m_scanID));
			writer.write("\" engine-id=\"");
			// A null engine ID is written as -1, so the engine-id attribute is always present.
			writer.write(engineID == null ? Integer.toString(-1) : Integer.toString(engineID.getID()));
			writer.write("\" status=\"");
			writer.write(scanStatus);
			writer.write("\"/>\n");
		} else {
			reportError(response, "ScanStatusResponse", "Insufficient privileges to view scan activity");
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (!"ScanStatusRequest".equals(qName)) {
			throw new SAXException("Expected ScanStatusRequest, received " + qName);
		}
		super.startElement(uri, localName, qName, attributes);
	}
}
