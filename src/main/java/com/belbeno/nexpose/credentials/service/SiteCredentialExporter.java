/*
 * Writes credentials from the point of view of one site: the header adds a shared flag and this
 * site's enabled state, and the site list is left out.
 */
package com.belbeno.nexpose.credentials.service;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.CredentialSiteAssociations;

import java.io.IOException;
import java.io.Writer;

/**
 * Exports credential data to XML in a site-aware manner
 */
public class SiteCredentialExporter extends CredentialExporter
{
	/**
	 * The constructor rejects null; the value is used to look up this site's entry in each
	 * credential's associations.
	 */
	private final SiteID m_siteID;

	public SiteCredentialExporter( SiteID siteID )
	{
		if ( siteID == null ) {
			throw new IllegalArgumentException( "The site ID must not be null" );
		}

		m_siteID = siteID;
	}

	@Override
	public void exportHeader( Credential cred, Writer writer )
		throws IOException
	{
		CredentialScope scope = cred.getScope();

		writer.append( "<Credential id=\"" );
		writer.append( Integer.toString( (Integer)cred.getID().getID() ) );
		writer.append( "\" shared=\"" );
		// Any scope other than SITE_SPECIFIC is reported as shared="1".
		writer.append( scope == CredentialScope.SITE_SPECIFIC ? "0" : "1" );
		writer.append( "\" enabled=\"" );
		// An explicit disabled entry wins, then an explicit enabled entry or an enabled-by-default
		// scope, and otherwise 0. For example, ALL_SITES_ENABLED_DEFAULT with a disabled entry for
		// this site writes 0.
		if (cred.getSites().hasDisabledEntry(m_siteID))
		{
			writer.append( "0" );
		}
		else if (cred.getSites().hasEnabledEntry(m_siteID)
			|| scope == CredentialScope.ALL_SITES_ENABLED_DEFAULT)
		{
			writer.append( "1" );
		}
		else
		{
			writer.append( "0" );
		}
		writer.append( "\">\n" );
	}

	/** Do nothing; site-aware credential exports do not export the site configuration */
	@Override
	public void exportSites( CredentialSiteAssociations sites, CredentialScope scope, Writer writer )
		throws IOException
	{}
}
