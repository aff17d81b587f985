/*
 * Holds a silo's license usage as five non-negative counts: current and maximum external assets,
 * maximum hosted assets, and current and maximum users. JAXB writes each one as a required
 * nonNegativeInteger attribute. Every setter rejects a negative value with
 * IllegalArgumentException, and the full constructor routes through those setters.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.util.NumberUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SiloLicenseSummary
{
	private int m_assets;
	/**
	 * Only the hosted-asset maximum has no matching current count in this class.
	 */
	private int m_maxHostedAssets;
	private int m_maxAssets;
	private int m_users;
	private int m_maxUsers;
	
	/**
	 * Leaves all five counts at zero, which passes the non-negative rule.
	 */
	public SiloLicenseSummary()
	{
	}

	/**
	 * Parameter order differs from the setter order inside: maxHostedAssets comes last, after the
	 * user counts, so positional callers must match this signature. The first negative argument
	 * throws and stops construction.
	 */
	public SiloLicenseSummary(int assets, int maxAssets, int users, int maxUsers, int maxHostedAssets)
	{
		setAssets(assets);	
		setMaxAssets(maxAssets);
		setUsers(users);
		setMaxUsers(maxUsers);
		setMaxHostedAssets(maxHostedAssets);
	}

	@XmlAttribute(name = "assets", required = true)
	@XmlSchemaType(name = "nonNegativeInteger")
	public int getAssets()
	{
		return m_assets;
	}

	public void setAssets(int assets)
	{
		// No check ties a count to its maximum, so assets 12 with max-assets 10 is stored as
		// given.
		if(!NumberUtils.isNonNegative(assets)) throw new IllegalArgumentException("The number of external assets must be non-negative.");
		
		m_assets = assets;
	}

	@XmlAttribute(name = "max-assets", required = true)
	@XmlSchemaType(name = "nonNegativeInteger")
	public int getMaxAssets()
	{
		return m_maxAssets;
	}

	public void setMaxAssets(int maxAssets)
	{
		if(!NumberUtils.isNonNegative(maxAssets)) throw new IllegalArgumentException("The maximum number of external assets must be non-negative.");
		
		m_maxAssets = maxAssets;
	}

	@XmlAttribute(name = "max-hosted-assets", required = true)
	@XmlSchemaType(name = "nonNegativeInteger")
	public int getMaxHostedAssets()
	{
		return m_maxHostedAssets;
	}

	public void setMaxHostedAssets(int maxHostedAssets)
	{
		if(!NumberUtils.isNonNegative(maxHostedAssets)) throw new IllegalArgumentException("The maximum number of hosted assets must be non-negative.");
		
		m_maxHostedAssets = maxHostedAssets;
	}

	@XmlAttribute(name = "users", required = true)
	@XmlSchemaType(name = "nonNegativeInteger")
	public int getUsers()
	{
		return m_users;
	}

	public void setUsers(int users)
	{
		if(!NumberUtils.isNonNegative(users)) throw new IllegalArgumentException("The number of users must be non-negative.");
		
		m_users = users;
	}

	@XmlAttribute(name = "max-users", required = true)
	@XmlSchemaType(name = "nonNegativeInteger")
	public int getMaxUsers()
	{
		return m_maxUsers;
	}

	public void setMaxUsers(int maxUsers)
	{
		if(!NumberUtils.isNonNegative(maxUsers)) throw new IllegalArgumentException("The maximum number of users must be non-negative.");
		
		m_maxUsers = maxUsers;
	}
}
