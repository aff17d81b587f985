/*
 * Serves the legacy ScanStart API request by restarting an existing scan as an ad hoc scan and
 * answering with one line of XML. startElement rejects any element but ScanStartRequest, and the
 * superclass fills m_scanID and m_force, which handleRequest then reads. Any failure, blackout
 * refusal included, becomes a ScanStartResponse error.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scan.SiloScanID;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ScanStartRequestHandler extends ScanRequestHandler {
	@Override
	protected String getRequestType() {
		return "ScanStart";
	}

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, SQLException, DataStoreException {
		Writer writer = response.getWriter();

		try {
			// The scan of scan-id runs again, as a resumed scan does: an active blackout refuses
			// it unless force is set.
			SiloScanID id = new SiloScanID(getSessionSiloID(), m_scanID);
			SiteID siteID = NSCAvoidUsingMeBeanProvider.getScanService().getSiteID(id);
			SiloID siloID = getSessionSiloID();
			// A non-null message means the blackout check refused the start, so it is sent as the
			// error text and the scan is not resumed.
			String msg = NSCAvoidUsingMeBeanProvider.getScanService().overrideActiveBlackout(siloID, siteID, m_force);

			if (msg != null) {
				reportError(response, "ScanStartResponse", msg);
				return;
			}

			NSCAvoidUsingMeBeanProvider.getScanService().resumeScan(ScanType.SCAN_TYPE_ADHOC, id);
			writer.write("<ScanStartResponse success=\"1\"/>");
		} catch (Throwable ex) {
			String message = ex.getMessage();

			// Some exceptions carry no message, and toString still gives at least the class name.
			if (message == null) {
				message = ex.toString();
			}

			reportError(response, "ScanStartResponse", "The requested scan cannot be started: " + message);
		}
	}

	/**
	 * Only ScanStartRequest is accepted as an element name. The superclass then reads the scan-id
	 * and force attributes.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Any other root element stops parsing before the superclass reads attributes.
		if(!"ScanStartRequest".equals(qName)) {
			throw new SAXException("Expected ScanStartRequest, received " + qName);
		}
		
		super.startElement(uri, localName, qName, attributes);
	}
}
