/*
 * Handles a ScanStop API call by asking the scan service to stop the scan named by the base
 * class's scan ID within the session's silo. Any failure, of any Throwable type, becomes an error
 * response. Its text includes the exception message or, when that is null, the exception's string
 * form.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.scan.SiloScanID;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ScanStopRequestHandler extends ScanRequestHandler {
	public ScanStopRequestHandler() {
	}

	@Override
	protected String getRequestType() {
		return "ScanStop";
	}

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, SQLException, DataStoreException {
		Writer writer = response.getWriter();

		SiloScanID siloScanID = new SiloScanID(getSessionSiloID(), m_scanID);

		try {
			// Try to stop the scan
			NSCAvoidUsingMeBeanProvider.getScanService().stopScan(siloScanID);
			// The success element is written only after stopScan returns without throwing.
			writer.write("<ScanStopResponse success=\"1\"/>");
		} catch (Throwable e) {
			String message = e.getMessage();
			if (message == null) {
				message = e.toString();
			}

			reportError(response, "ScanStopResponse", "The requested scan cannot be stopped: " + message);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Rejecting other root names here keeps the base class from parsing an unexpected request.
		if (!"ScanStopRequest".equals(qName)) {
			throw new SAXException("Expected ScanStopRequest, received " + qName);
		}

		super.startElement(uri, localName, qName, attributes);
	}
}
