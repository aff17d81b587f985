/*
 * Builds a site-specific credential from a Credential element, associating it with one site as
 * enabled or disabled according to the element's enabled attribute.
 */
package com.belbeno.nexpose.credentials.service;

import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.CredentialSiteAssociations;

import org.xml.sax.Attributes;

/**
 * Imports site-specific credential data from XML
 */
public class SiteCredentialImporter extends CredentialImporter
{
	private SiteID m_siteID;
	/**
	 * Set to false by reset and then taken from the enabled attribute.
	 */
	private boolean m_enabled;

	public void setSiteID( SiteID siteID )
	{
		m_siteID = siteID;
	}

	public Credential buildCredential()
	{
		// The scope is SITE_SPECIFIC whatever the XML says, and setSiteID must be called first so
		// the associations name the right site.
		return new Credential( m_credID == null
							   ? CredentialID.NEW_ID
							   : m_credID,
							   m_restriction, m_services, CredentialScope.SITE_SPECIFIC,
							   m_name, m_description, m_account.getType(), m_account,
							   m_enabled
							   ? CredentialSiteAssociations.createWithEnabled(m_siteID)
							   : CredentialSiteAssociations.createWithDisabled(m_siteID));
	}

	@Override
	public void reset()
	{
		super.reset();
		m_enabled = false;
	}

	@Override
	public void start_Credential( Attributes attribs )
	{
		super.start_Credential(attribs);
		String isEnabled = attribs.getValue( "enabled" );
		// Only "0" disables the credential; "1" or a missing attribute gives true.
		m_enabled = !"0".equals(isEnabled);
	}
}
