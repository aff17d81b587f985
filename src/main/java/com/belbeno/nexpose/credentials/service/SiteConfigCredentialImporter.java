package com.belbeno.nexpose.credentials.service;

import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.scan.RunnableScanConfigCredentialImporter;
import com.belbeno.nexpose.site.SiteConfig;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Imports site credentials from the site configuration XML. Credential
 * elements are delegated to a <code>SiteCredentialImporter</code> and the
 * resulting credentials are added to the <code>SiteConfig</code> instance.
 */
public class SiteConfigCredentialImporter extends RunnableScanConfigCredentialImporter<SiteConfig>
{
	private final SiteCredentialImporter m_credImporter = new SiteCredentialImporter();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if ( qName.equalsIgnoreCase( "Credential" ) )
		{
			// Delegate credential elements to the site credential importer
			m_credImporter.setSiteID( m_scanConfig.getSiteID() );
			// The proxy is set before super.startElement so the Credential start tag itself
			// reaches the delegate, which reads id and enabled from it.
			m_proxyImp = m_credImporter;
		}

		super.startElement( uri, localName, qName, attributes );
	}

	@Override
	public void endElement(String namespaceURI, String sName, String qName) throws SAXException
	{
		if ( qName.equalsIgnoreCase( "Credential" ) )
		{
			// The proxy is dropped first, so elements after this Credential go back to this
			// importer.
			m_proxyImp = null;
			Credential cred = m_credImporter.buildCredential();
			if ( cred != null ) {
				m_scanConfig.addAdminCreds( cred );
			}
			// The delegate is reset after building so the next Credential starts with empty state.
			m_credImporter.reset();
		}

		super.endElement( namespaceURI, sName, qName );
	}

	@Override
	public void reset()
	{
		super.reset();
		m_credImporter.reset();
	}
}
