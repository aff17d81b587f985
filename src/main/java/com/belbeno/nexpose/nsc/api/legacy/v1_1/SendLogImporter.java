/*
 * SAX importer that captures the text of a URL element for SendLogRequestHandler and rejects any
 * URL element whose ancestor at URL_ANCESTOR_LEVEL is not Transport.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.xml.SAXReflectImporter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SendLogImporter extends SAXReflectImporter {

	private String m_url = null;

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if ("URL".equals(qName)) {
			if (!"Transport".equals(getAncestorName(SendLogRequestHandler.URL_ANCESTOR_LEVEL))) {
				throw new SAXException("Expected Transport, received " + qName);
			}
		}
	}

	public final void data_URL(String url) {
		// Text is stored only when the innermost element is URL, so getURL stays null if no URL
		// text arrives.
		if ("URL".equals(getAncestorName(1))) {
			m_url = url;
		}
	}

	public String getURL() {
		return m_url;
	}
}
