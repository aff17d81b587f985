package com.belbeno.nexpose.credentials.reporting;

import com.belbeno.csv.CSVColumnMapping;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nexpose.credentials.CredentialScope;

import java.util.Date;

/**
 *  Container for a shared credential's attributes relevant to reporting. Provides a mapping between the CSV header names
 * and the values for the credential.
 *
 */
public class SharedCredentialSynopsis
{
	/**
	 * All fields are final and set once, in the constructor.
	 */
	private final CredentialID m_credsID;
	private final String m_name;
	private final String m_domain;
	private final String m_username;
	private final String m_privilegeelevationusername;
	private final ServiceCategory m_serviceCategory;
	private final Date m_lastModified;
	private final int m_assignedSites;
	private final CredentialScope m_scope;


	/**
	 * Constructor
	 *
	 * @param   credsID                 The cred ID
	 *
	 * @param   name                    The display name
	 *
	 * @param   scope                   The credential's scope
	 *
	 * @param   serviceCategory         The service category for the credential (the "type")
	 *
	 * @param   assignedSites           The number of assigned sites
	 *
	 * @param   domain                   The credential domain
	 *
	 * @param   username                The credential username
	 *
	 * @param   privilegeelevationusername                The privilegeelevationusername  the credential privilegeelevationusername is the sudo username
	 *
	 * @param   lastModified            The last modified date/time
	 */
	public SharedCredentialSynopsis( CredentialID credsID, String name, CredentialScope scope, ServiceCategory serviceCategory, int assignedSites, String domain, String username, String privilegeelevationusername, Date lastModified )
	{
		// Only the ID, name, scope, service category and date are checked. Domain and both
		// usernames may be null and are returned as given.
		if ( credsID == null )
			throw new IllegalArgumentException( "The credential ID must not be null" );

		if ( name == null )
			throw new IllegalArgumentException( "The credential name must not be null" );

		if ( scope == null )
			throw new IllegalArgumentException( "The scope must not be null" );

		if ( serviceCategory == null )
			throw new IllegalArgumentException( "The service category must not be null" );

		if ( lastModified == null )
			throw new IllegalArgumentException( "The last modified date must not be null" );

		m_credsID = credsID;
		m_name = name;
		m_scope = scope;
		m_serviceCategory = serviceCategory;
		m_assignedSites = assignedSites;
		m_domain = domain;
		m_username = username;
		m_privilegeelevationusername = privilegeelevationusername;
		// The Date is cloned because it is mutable, so later changes to the caller's Date do not
		// alter this synopsis. getLastModified clones again on the way out.
		m_lastModified = ( Date ) lastModified.clone();
	}

	/**
	 * 
	 * @return	The credential's id
	 */
	public CredentialID getCredentialID()
	{
		return m_credsID;
	}

	/**
	 * @return The display name for the credential
	 */
	@CSVColumnMapping( name = "name", order = 1 )
	public String getName()
	{
		return m_name;
	}

	/**
	 * 
	 * @return	The service category "type" of the credential
	 */
	@CSVColumnMapping( name = "service", order = 2 )
	public String getService()
	{
		// The CSV column holds the category's type name, not the enum. Columns follow their order
		// values, not method order: name, service, domain, username, lastModified, assignedSites.
		return m_serviceCategory.getTypeName();
	}

	/**
	 * 
	 * @return	The number of assigned sites
	 */
	@CSVColumnMapping( name = "assignedSites", order = 6 )
	public int getAssignedSites()
	{
		return m_assignedSites;
	}

	/**
	 * @return The credential domain
	 */
	@CSVColumnMapping( name = "domain", order = 3 )
	public String getDomain()
	{
		return m_domain;
	}

	/**
	 * @return The credential username
	 */
	@CSVColumnMapping( name = "username", order = 4 )
	public String getUsername()
	{
		return m_username;
	}

	/**
	 * @return		The privilegeelevationusername
	 */
	public String getPrivilegeElevationUsername()
	{
		// This getter has no CSV column mapping, and neither do getCredentialID and getScope.
		return m_privilegeelevationusername;
	}

	/**
	 * 
	 * @return	A defensive copy of the last modified date
	 */
	@CSVColumnMapping( name = "lastModified", order = 5 )
	public Date getLastModified()
	{
		return ( Date ) m_lastModified.clone();
	}

	/**
	 * 
	 * @return	The credential scope
	 */
	public CredentialScope getScope()
	{
		return m_scope;
	}
}
