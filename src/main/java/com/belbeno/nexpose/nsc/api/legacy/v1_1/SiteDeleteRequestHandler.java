/*
 * Handles a SiteDelete API call by removing the site whose ID the base class parsed from the
 * request. startElement accepts only a SiteDeleteRequest root, and handleRequest turns any thrown
 * failure into an exception report.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.site.SiteService;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SiteDeleteRequestHandler extends SiteRequestHandler {
	public SiteDeleteRequestHandler() {
	}

	@Override
	protected String getRequestType() {
		return "SiteDelete";
	}

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Writer writer = response.getWriter();

		try {
			SiteService siteService = NexsharedAvoidUsingMeBeanProvider.getSiteService();
			// IDs that SiteID.isPotentiallyValid rejects get an error response without any call to
			// the site service.
			if (SiteID.isPotentiallyValid(m_siteID)) {
				siteService.removeSite(new SiteID(m_siteID));
				// Success is written only after removeSite returns without throwing.
				writer.write("<SiteDeleteResponse success=\"1\"/>");
			} else {
				reportError(response, "SiteDeleteResponse", "Site ID " + m_siteID + " is not a valid site identifier.");
			}
		} catch (Throwable e) {
			reportException(response, "SiteDeleteResponse", e);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (!"SiteDeleteRequest".equals(qName)) {
			throw new SAXException("Expected SiteDeleteRequest, received " + qName);
		}
		super.startElement(uri, localName, qName, attributes);
	}
}
