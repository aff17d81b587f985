package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nexpose.datastore.DataStoreException;

import java.io.IOException;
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
	}

	/**
	 * Only ScanStartRequest is accepted as an element name. The superclass then reads the scan-id
	 * and force attributes.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if(!"ScanStartRequest".equals(qName)) {
			throw new SAXException("Expected ScanStartRequest, received " + qName);
		}
		
		super.startElement(uri, localName, qName, attributes);
	}
}
