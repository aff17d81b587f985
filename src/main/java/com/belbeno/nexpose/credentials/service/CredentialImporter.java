/*
 * Collects one credential from XML into protected fields that subclasses turn into a Credential in
 * buildCredential. Handler methods named after elements receive element attributes or text: the
 * Credential start resets the state and reads the id. Account starts a fresh account that Field
 * entries fill in, and each Property is checked against the current service's category before it
 * is stored. Restriction entries are added to an AND restriction. The Service end tag turns the
 * category and properties into the single allowed Service. The order matters: Account must come
 * before Field, Service before Property, and Restriction's start before its text.
 */
package com.belbeno.nexpose.credentials.service;

import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nexpose.credentials.Service;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.nexpose.credentials.restriction.BooleanAndRestriction;
import com.belbeno.nexpose.credentials.restriction.PortRangeRestriction;
import com.belbeno.nexpose.credentials.restriction.WildcardAddressRestriction;
import com.belbeno.xml.SAXReflectImporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Imports credential data from XML
 */
public abstract class CredentialImporter extends SAXReflectImporter
{
	protected Account m_account;
	protected String m_fieldName;
	/**
	 * This list is cleared in reset rather than replaced, and endElement allows it to hold at most
	 * one service.
	 */
	protected Collection<Service<?>> m_services = new ArrayList<>();
	protected ServiceCategory m_serviceType;
	protected Properties m_properties;
	protected BooleanAndRestriction m_restriction;
	protected String m_restrictionType;
	protected CredentialID m_credID;
	protected String m_name;
	protected String m_description;

	@Override
	public void reset()
	{
		m_account = null;
		m_fieldName = null;
		m_services.clear();
		m_serviceType = null;
		m_properties = null;
		m_restriction = null;
		m_restrictionType = null;
		m_credID = null;
		m_name = null;
		m_description = null;
	}

	public void start_Credential( Attributes attribs )
	{
		// Resetting first keeps values from the previous credential out of this one. An id of "42"
		// becomes CredentialID(42), a missing id becomes NEW_ID, and a non-numeric id throws
		// NumberFormatException.
		reset();
		String idString = attribs.getValue( "id" );
		if ( idString != null ) {
			Integer id = Integer.parseInt(idString);
			m_credID = new CredentialID(id);
		} else {
			// no id assigned
			m_credID = CredentialID.NEW_ID;
		}
	}

	public final void data_Name( String name )
	{
		m_name = name;
	}

	public final void data_Description( String desc )
	{
		m_description = desc;
	}

	public final void start_Field( Attributes attribs )
	{
		// The field name is kept until data_Field pairs it with the element's text.
		m_fieldName = attribs.getValue( "name" );
	}

	public final void data_Field( String fieldVal )
	{
		// This relies on start_Account having already created m_account.
		m_account.setFieldValue( m_fieldName, fieldVal );
	}

	public void start_Account( Attributes attribs )
	{
		String accountType = attribs.getValue( "type" );
		m_account = new Account( accountType );
	}

	public void start_Service( Attributes attribs )
	{
		String categoryName = attribs.getValue( "type" );
		// The category is held until the Service end tag builds the Service from it.
		m_serviceType = ServiceCategory.fromName( categoryName );
	}

	public void start_Property( Attributes attr ) throws SAXException
	{
		String name = attr.getValue( "name" );
		String value = attr.getValue( "value" );

		// Checks run in a fixed order: name, value, current service type, and then membership of
		// the name in the category's allowed properties.
		if ( name == null ) {
			throw new SAXParseException( "The property name must be specified", m_locator );
		}

		if ( value == null ) {
			throw new SAXParseException( "The property value must be specified", m_locator );
		}

		if( m_serviceType == null ) {
			throw new SAXParseException( "The service type must be specified", m_locator );
		}

		// Make sure this property exists
		Collection allowedProperties = m_serviceType.getServiceProperties();
		// A category with no property list rejects every property name.
		if( allowedProperties == null ) {
			throw new SAXParseException( "Invalid property name for service type "
										 + m_serviceType.getTypeName() + ": " + name,
										 m_locator );
		}

		boolean found = false;
		for ( Enum e : (Collection<Enum>)allowedProperties ) {
			// A name matches when it equals the toString of one of the allowed enum constants; the
			// comparison is case-sensitive.
			if ( name.equals( e.toString() ) ) {
				found = true;
				break;
			}
		}
		if ( !found ) {
			throw new SAXParseException( "Invalid property name for service type "
										 + m_serviceType.getTypeName() + ": " + name,
										 m_locator );
		}

		// The Properties object is created on first use, so a service with no Property elements is
		// built with null properties.
		if ( m_properties == null ) {
			m_properties = new Properties();
		}
		// A repeated property name overwrites the earlier value.
		m_properties.put( name, value );
	}

	public void start_Restrictions( Attributes attribs )
	{
		// A credential with no Restrictions element keeps m_restriction null.
		m_restriction = new BooleanAndRestriction();
	}

	public void start_Restriction( Attributes attribs )
		throws SAXException
	{
		m_restrictionType = attribs.getValue( "type" );
		if ( m_restrictionType == null ) {
			throw new SAXParseException( "A restriction must have a type attribute", m_locator );
		}
	}

	public void data_Restriction( String string )
		throws SAXParseException
	{
		// The type comes from start_Restriction, which rejects a missing type. "port" text such as
		// "22" becomes the range 22 to 22, matching what the exporter writes. "host" accepts only
		// literal addresses, and any other type is a parse error.
		switch ( m_restrictionType ) {
		case "port":
			int port = Integer.parseInt( string );
			m_restriction.addRestriction( new PortRangeRestriction( port, port ) );
			break;
		case "host":
			WildcardAddressRestriction rest = new WildcardAddressRestriction( string );
			if ( rest.hasPattern() ) {
				throw new SAXParseException( "Wildcard patterns are not supported", m_locator );
			}
			m_restriction.addRestriction( rest );
			break;
		default:
			throw new SAXParseException( "Invalid restriction type: " + m_restrictionType, m_locator );
		}
	}

	@Override
	public void endElement( String uri, String elementname, String qName ) throws SAXException
	{
		if ( "Service".equalsIgnoreCase( qName ) ) {
			// A second Service element in one credential is rejected instead of being added.
			if ( !m_services.isEmpty() ) {
				throw new SAXParseException( "Only one service is allowed", m_locator );
			}
			m_services.add( new Service<>( m_serviceType, m_properties, null ) );
		}

		// The superclass handler still runs for every end tag, including Service.
		super.endElement( uri, elementname, qName );
	}
}
