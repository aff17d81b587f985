package com.belbeno.nexpose.credentials.service;

import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.CredentialSiteAssociations;
import com.belbeno.nexpose.credentials.repo.NoSuchCredentialException;

import java.io.IOException;
import java.io.Writer;

/**
 * Exports credential data to XML for multi-site credentials
 */
public class MultiSiteCredentialExporter extends CredentialExporter
{
	/**
	 * The cast assumes an Integer ID. An id of -1 writes only a shared marker, not a credential
	 * lookup.
	 */
	public void export( IScanCredentialService manager, CredentialID id, Writer writer )
		throws IOException, ScanCredentialServiceException
	{
		// An id of -1 is written out as a bare shared credential element
		if ( (Integer)id.getID() == -1 ) {
			// Indicate that this is a shared credential
			writer.append( "<Credential shared=\"1\"/>" );
			// Flushed before the early return so the marker reaches the output.
			writer.flush();
			return;
		}

		// Write out the shared credential
		try {
			Credential cred = manager.getSharedCredential( id );
			export( cred, writer );
		} catch( NoSuchCredentialException ex ) { // The credential does not exist; nothing to do
			// A missing shared credential writes an empty Credential element instead of
			// propagating the exception.
			writer.append( "<Credential/>" );
			writer.flush();
			return;
		}
	}

	@Override
	public void exportSites( CredentialSiteAssociations assoc,
							 CredentialScope scope,
							 Writer writer ) throws IOException
	{
		writer.append( "<Sites all=\"" );
		// Only ALL_SITES_ENABLED_DEFAULT writes all="1"; every other scope, SITE_SPECIFIC
		// included, writes "0".
		if (scope == CredentialScope.ALL_SITES_ENABLED_DEFAULT)
		{
			writer.append("1\">");
		}
		else
		{
			writer.append("0\">");
		}

		// Enabled sites are written first, then disabled ones, with no line breaks between
		// elements.
		for ( SiteID site : assoc.getEnabledSites() ) {
			writer.append( "   <Site id=\"" );
			writer.append( Integer.toString( (Integer)site.getID() ) );
			writer.append( "\" enabled=\"1\">" );
			writer.append( "</Site>" );
		}

		for ( SiteID site : assoc.getDisabledSites() ) {
			writer.append( "   <Site id=\"" );
			writer.append( Integer.toString( (Integer)site.getID() ) );
			writer.append( "\" enabled=\"0\">" );
			writer.append( "</Site>" );
		}

		writer.append( "</Sites>" );
	}
}
