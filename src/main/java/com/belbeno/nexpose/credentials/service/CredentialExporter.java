/*
 * Writes credentials as XML text, one Credential element per credential. The iterator overload
 * feeds each item to the single-credential export. That method writes the header through
 * exportHeader, which subclasses may override, then the name, description, account fields,
 * services with their properties, and restrictions. It then hands the site part to the abstract
 * exportSites and closes the element. Text values pass through escape, which turns null into an
 * empty string before entity conversion.
 */
package com.belbeno.nexpose.credentials.service;

import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.CredentialSiteAssociations;
import com.belbeno.nexpose.credentials.Service;
import com.belbeno.nexpose.credentials.account.IAccount;
import com.belbeno.nexpose.credentials.restriction.BooleanAndRestriction;
import com.belbeno.nexpose.credentials.restriction.IRestriction;
import com.belbeno.nexpose.credentials.restriction.PortRangeRestriction;
import com.belbeno.nexpose.credentials.restriction.WildcardAddressRestriction;
import com.belbeno.xml.XmlTreeWalker;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Properties;

/**
 * Exports credential data to XML
 */
public abstract class CredentialExporter
{
	/**
	 * Credentials are written back to back with no enclosing root element, so several credentials
	 * come out as sibling Credential elements; an empty iterator writes nothing.
	 */
	public void export( Iterator<Credential> iter, Writer writer )
		throws IOException
	{
		while( iter.hasNext() ) {
			export( iter.next(), writer );
		}
	}

	/**
	 * The default header carries only the id, and the cast assumes the id's value is an Integer;
	 * SiteCredentialExporter overrides this to add shared and enabled attributes.
	 */
	protected void exportHeader( Credential cred, Writer writer )
		throws IOException
	{
		writer.append( "<Credential id=\"" );
		writer.append( Integer.toString( (Integer)cred.getID().getID() ) );
		writer.append( "\">\n" );
	}

	/**
	 * The writer is filled step by step, so a RuntimeException from the restriction section leaves
	 * a partly written Credential element in the writer.
	 */
	public void export( Credential cred, Writer writer )
		throws IOException
	{
		exportHeader( cred, writer );

		// Name and description
		writer.append( "   <Name>" );
		writer.append( escape( cred.getName() ) );
		writer.append( "</Name>\n" );
		writer.append( "   <Description>" );
		writer.append( escape( cred.getDescription() ) );
		writer.append( "</Description>\n" );

		// Account
		writer.append( "   <Account type=\"" );
		writer.append( escape( cred.getAccountType() ) );
		writer.append( "\">\n" );
		IAccount account = cred.getAccount();
		// A null account still produces an empty Account element that carries the type attribute.
		if ( account != null ) {
			for ( String fieldName : account.getFieldNames() ) {
				writer.append( "      <Field name=\"" );
				writer.append( escape( fieldName ) );
				writer.append( "\">" );
				writer.append( escape( account.getFieldValue( fieldName ) ) );
				writer.append( "</Field>\n" );
			}
		}
		writer.append( "   </Account>\n" );

		// Services
		writer.append( "   <Services>\n" );
		for ( Service service : cred.getServices() ) {
			writer.append( "      <Service type=\"" );
			writer.append( escape( service.getServiceCategory().getTypeName() ) );
			writer.append( "\">\n" );

			// Service attributes
			Properties props = service.getProperties();
			if ( props != null ) {
				// Properties iterates in hash-table order, so the order of Property elements is
				// not the insertion order and may differ between runs.
				for ( Object key : props.keySet() ) {
					String propName = key.toString();
					// getProperty returns null for a non-String value, and escape then writes it
					// as an empty value attribute.
					String propValue = props.getProperty( propName );
					writer.append( "         <Property name=\"" );
					writer.append( escape( propName ) );
					writer.append( "\" value=\"" );
					writer.append( escape(propValue) );
					writer.append( "\"/>\n" );
				}
			}

			writer.append( "      </Service>\n" );
		}
		writer.append( "   </Services>\n" );

		// Restrictions
		writer.append( "   <Restrictions>\n" );
		BooleanAndRestriction restrictions = cred.getRestriction();
		// A null restriction still yields an empty Restrictions element, which the importer reads
		// back as an empty AND restriction.
		if ( restrictions != null ) {
			for( IRestriction restriction : restrictions.getRestrictions() ) {
				if ( restriction instanceof WildcardAddressRestriction ) {
					WildcardAddressRestriction war = (WildcardAddressRestriction)restriction;
					// Only literal addresses can be written; any wildcard pattern aborts the whole
					// export.
					if ( war.hasPattern() ) {
						throw new RuntimeException( "Wildcard address patterns are not supported" );
					}
					writer.append( "      <Restriction type=\"host\">" );
					writer.append( escape( war.getAddressPattern() ) );
					writer.append( "</Restriction>\n" );
				} else if ( restriction instanceof PortRangeRestriction ) {
					PortRangeRestriction prr = (PortRangeRestriction)restriction;
					int startPort = prr.getStartPort();
					// Only single ports can be written: a range of 22 to 22 is written as "22",
					// while 22 to 23 throws.
					if ( startPort != prr.getEndPort() ) {
						throw new RuntimeException( "Port ranges are not supported" );
					}
					writer.append( "      <Restriction type=\"port\">" );
					writer.append( Integer.toString( startPort ) );
					writer.append( "</Restriction>\n" );
				} else {
					// Any restriction type other than address or port aborts the export.
					throw new RuntimeException( "Do not understand restriction type: " + restriction.getType() );
				}
			}
		}
		writer.append( "   </Restrictions>\n" );

		// Sites
		CredentialSiteAssociations sites = cred.getSites();
		CredentialScope scope = cred.getScope();
		// The subclass decides the site output; SiteCredentialExporter writes nothing here.
		exportSites( sites, scope, writer );

		writer.append( "</Credential>\n" );
	}

	public abstract void exportSites( CredentialSiteAssociations sites,
									  CredentialScope scope,
									  Writer writer )
		throws IOException;
	
	/**
	 * Mapping null to "" means a missing name or description produces an empty element instead of
	 * failing.
	 */
	protected static String escape( String source )
	{
		if ( source == null ) {
			return "";
		}
		return XmlTreeWalker.convertToXmlEntities(source);
	}
}
