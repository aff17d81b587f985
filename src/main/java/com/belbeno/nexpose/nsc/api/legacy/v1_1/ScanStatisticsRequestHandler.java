/*
 * Answers a ScanStatistics API call with an XML summary of one scan. startElement accepts only a
 * ScanStatisticsRequest root before delegating to the base class, and handleRequest reads the
 * inherited m_scanID. handleRequest first checks the requesting user's access to that scan, then
 * resolves the current silo. It gathers statistics, site ID and engine ID, and writes them inside
 * a success element through the inherited writeScanSummary.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.SiloScanID;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ScanStatisticsRequestHandler extends ScanRequestHandler {
	public ScanStatisticsRequestHandler() {
	}

	@Override
	protected String getRequestType() {
		return "ScanStatistics";
	}

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, SQLException, DataStoreException {
		Writer writer = response.getWriter();

		UserID userID = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser().getID();
		ScanID scanID = new ScanID(m_scanID);
		// The privilege check runs before any silo or data lookup, so a user without access gets
		// only an error response and no scan data is read.
		if (!NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository().hasScanAccess(userID,
				Arrays.asList(scanID))) {
			reportError(response, "ScanStatisticsResponse", "Insufficient privileges to view scan statistics");
			return;
		}

		SiloID siloID = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID();
		// A missing silo is treated as a programming error and surfaces as an unchecked exception
		// rather than as an XML error response.
		if (siloID == null) {
			throw new IllegalStateException("No silo is detected for current thread");
		}

		SiloScanID siloScanID = new SiloScanID(siloID, scanID.getID());

		ScanStatistics ss = NSC.getScanDataService().getScanStatistics(siloScanID);
		int siteid = NexsharedAvoidUsingMeBeanProvider.getSiteRepository().getSiteIDForScan(scanID).getID();
		ScanEngine scanEngine = NexsharedAvoidUsingMeBeanProvider.getScanEngineRepository().getScanEngine(scanID);
		// A scan with no recorded engine is reported with engine ID -1 instead of failing.
		int engineid = scanEngine == null ? -1 : scanEngine.getID();

		writer.write("<ScanStatisticsResponse success=\"1\">\n");
		writeScanSummary(writer, scanID, siteid, engineid, ss);
		writer.write("</ScanStatisticsResponse>\n");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (!"ScanStatisticsRequest".equals(qName)) {
			throw new SAXException("Expected ScanStatisticsRequest, received " + qName);
		}
		super.startElement(uri, localName, qName, attributes);
	}
}
