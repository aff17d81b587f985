/*
 * Answers a SiteConfig API call by exporting the configuration of the site whose ID the base class
 * parsed. The site is loaded without decrypting its credentials. The exporter gets an
 * APICredentialExporter holding both an encryptor and a decryptor built from NSC secrets.
 * startElement accepts only a SiteConfigRequest root before delegating to the base class.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.scan.ScanDecryptor;
import com.belbeno.nexpose.scan.ScanEncryptor;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.site.SiteConfigExporter;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SiteConfigRequestHandler extends SiteRequestHandler {
	public SiteConfigRequestHandler() {
	}

	@Override
	protected String getRequestType() {
		return "SiteConfig";
	}

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Writer writer = response.getWriter();

		try {
			SiteConfig siteConfig = NexsharedAvoidUsingMeBeanProvider.getSiteService().getSiteConfigWithoutCredentialDecryption(new SiteID(m_siteID));

			// An unknown site ID yields an error response rather than an empty configuration.
			if (siteConfig == null) {
				reportError(response, "SiteConfigResponse", "Site ID " + m_siteID + " does not exist.");
			} else {
				SiteConfigExporter exporter = new SiteConfigExporter(
						new APICredentialExporter(new ScanEncryptor(NSC.getSecretEncryptor()), new ScanDecryptor(NSC.getSecretDecryptor())), null);

				writer.write("<SiteConfigResponse success=\"1\">");
				// m_extended, taken from the base class, is passed unchanged to the exporter.
				exporter.export(siteConfig, m_extended, writer);
				writer.write("</SiteConfigResponse>");
			}
		} catch (Throwable e) {
			reportException(response, "SiteConfigResponse", e);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (!"SiteConfigRequest".equals(qName)) {
			throw new SAXException("Expected SiteConfigRequest, received " + qName);
		}
		super.startElement(uri, localName, qName, attributes);
	}
}
