package com.belbeno.nexpose.scan;

import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.nexpose.webapp.WebAppAuthInfoImporter;
import com.belbeno.xml.SAXReflectImporter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Routes each WebAppConfig element to a WebAppAuthInfoImporter and adds the result to the config
 * given through setRunnableScanConfig, which must be called before import.
 */
public class RunnableScanConfigWebAppAuthInfoImporter
		extends SAXReflectImporter {

	private RunnableScanConfig<?> m_scanConfig;
	private final WebAppAuthInfoImporter m_webImporter;

	public RunnableScanConfigWebAppAuthInfoImporter(final ScanEncryptor encryptor, final ScanDecryptor decryptor) {
		m_webImporter = new WebAppAuthInfoImporter(encryptor, decryptor);
	}

	/**
	 * Sets the runtime <tt>RunnableScanConfig</tt> into which any <tt>WebAppAuthInfo</tt>s will be
	 * added as it constructed in this Importer.
	 *
	 * @param config the runtime <tt>RunnableScanConfig</tt> reference
	 */
	public void setRunnableScanConfig(RunnableScanConfig<?> config) {
		m_scanConfig = config;
	}

	/**
	 * @see com.belbeno.xml.SAXReflectImporter#startElement(String, String, String, Attributes)
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
		throws SAXException {

		// Route the specified tags to the web app config importer
		if (qName.equalsIgnoreCase("WebAppConfig")) {
			// Reset for each element so nothing from the previous WebAppConfig carries over.
			m_webImporter.reset();
			m_proxyImp = m_webImporter;
		}

		super.startElement(namespaceURI, localName, qName, attrs);
	}

	public void endElement(String namespaceURI, String localName, String qName)
		throws SAXException {

		if (qName.equalsIgnoreCase("WebAppConfig")) {
			// The proxy is cleared before the end tag is forwarded by hand, so the delegate sees
			// it only once. A null build result is skipped.
			m_proxyImp = null;
			m_webImporter.endElement(namespaceURI, localName, qName);
			WebAppAuthInfo webAppAuthInfo = m_webImporter.buildWebAppConfig();
			if (webAppAuthInfo != null) {
				m_scanConfig.addWebConfig(webAppAuthInfo);
			}
			m_webImporter.reset();
		}

		super.endElement(namespaceURI, localName, qName);
	}

	/**
	 * Reset the importer back to an unused state, clearing all temporary data.
	 */
	public void reset() {
		super.reset();
		m_webImporter.reset();
	}
}
