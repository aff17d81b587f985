package com.belbeno.nexpose.scap.cce;

import java.util.Date;

/** This class represents a SCAP XCCDF Mapping Dictionary **/
public class CCEDictionary implements Comparable<CCEDictionary>  
{
	/*** Member Variables ***********************************************************/
	private Date m_date;
	/**
	 * The constructor guarantees all three fields are non-null. No setters exist, so they keep
	 * their constructed values.
	 */
	private String m_version;
	private Date m_lastModified;
	/********************************************************************************/
	
	
	/*** Constructors ***************************************************************/

	/**
	 * Creates a new instance of this class with the given parameters
	 * 
	 * @param date The date the dictionary was published
	 * @param version The dictionary version
	 * @param lastModified The date the SCAP XCCDF mapping file was last modified
	 */
	public CCEDictionary(Date date, String version, Date lastModified)
	{
		if(date == null)
			throw new IllegalArgumentException("Date cannot be null.");
		
		if(version == null)
			throw new IllegalArgumentException("Version cannot be null.");
		
		if(lastModified == null)
			throw new IllegalArgumentException("Last modified cannot be null.");
		
		this.m_date = date;
		this.m_version = version;
		this.m_lastModified = lastModified;
	}
	/********************************************************************************/
	
	
	/*** Getters and Setters ********************************************************/

	/**
	 * @return The dictionary date
	 */
	public Date getDate()
	{
		return this.m_date;
	}

	/**
	 * @return The dictionary version
	 */
	public String getVersion()
	{
		return this.m_version;
	}

	/** 
	 * @return The dictionary last modified date
	 */
	public Date getLastModified()
	{
		return this.m_lastModified;
	}
	/********************************************************************************/
	
	
	/*** Implemented Interface: Comparable ******************************************/
	
	/**
	 * Compares this dictionary to the given dictionary
	 * 
	 * @return Zero if this dictionary and the given dictionary are
	 * equal. A value less than zero is returned if this
	 * dictionary is less than the given dictionary.
	 * A value greater than zero is returned if this
	 * dictionary is greater than the given dictionary.
	 */
	@Override
	public int compareTo(CCEDictionary dictionary) {
		// Versions are compared as text, ignoring case, so "1.10" sorts before "1.9". Only equal
		// versions fall back to the date. The last modified date is ignored.
		int result = this.getVersion().compareToIgnoreCase(dictionary.getVersion());
		if(result == 0)
			result = this.getDate().compareTo(dictionary.getDate());
		return result;
	}
	/********************************************************************************/
}
