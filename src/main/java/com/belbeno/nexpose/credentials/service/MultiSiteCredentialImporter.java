/*
 * Adds Sites and Site handling to the base importer and builds a credential with a scope and a set
 * of per-site enabled and disabled associations.
 */
package com.belbeno.nexpose.credentials.service;

import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.CredentialSiteAssociations;

import org.xml.sax.Attributes;

/**
 * Imports multi-site credential data from XML
 */
public class MultiSiteCredentialImporter extends CredentialImporter
{
	private CredentialSiteAssociations m_sites;
	/**
	 * Stays null until a Sites element is seen, and is passed to Credential as it is.
	 */
	private CredentialScope m_scope = null;

	@Override
	public void reset()
	{
		super.reset();
		// Each credential gets fresh site associations, because start_Credential calls reset.
		m_sites = new CredentialSiteAssociations();
	}

	public Credential buildCredential()
	{
		// A missing id becomes NEW_ID; m_account must have been set by an Account element.
		return new Credential( m_credID == null ? CredentialID.NEW_ID : m_credID,
							   m_restriction, m_services, m_scope,
							   m_name, m_description, m_account.getType(), m_account,
							  m_sites );
	}

	public void start_Sites( Attributes attr )
	{
		// Any value other than "0", including a missing attribute, means enabled by default:
		// all="1" gives ALL_SITES_ENABLED_DEFAULT and all="0" gives ALL_SITES_DISABLED_DEFAULT.
		m_scope = !"0".equals(attr.getValue("all")) ? CredentialScope.ALL_SITES_ENABLED_DEFAULT : CredentialScope.ALL_SITES_DISABLED_DEFAULT;
	}

	public void start_Site( Attributes attr )
	{
		SiteID id = new SiteID( Integer.parseInt( attr.getValue( "id" ) ) );
		String enabled = attr.getValue("enabled");
		// Only enabled="0" disables a site; a missing attribute enables it.
		if ("0".equals(enabled))
			m_sites.disableSite(id);
		else
			m_sites.enableSite(id);
	}
}
