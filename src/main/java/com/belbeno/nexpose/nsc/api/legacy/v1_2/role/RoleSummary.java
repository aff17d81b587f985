/*
 * Extends the role name and scope with an ID, an enabled flag, a description and a full name, all
 * mapped as XML attributes of one RoleSummary element. RoleListingHandler builds one per role
 * through the six-argument constructor. That constructor runs each value through its setter, so
 * the checks below apply there too.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class RoleSummary extends RoleNameType
{
	/**
	 * Stored as long, while the constructor takes an int and widens it.
	 */
	protected  long m_roleID;
	protected  boolean m_roleEnabled;
	protected  String m_roleDesc;
	protected  String m_fullName;

	/**
	 * Leaves the name null and the description null, which the other setters would not allow.
	 */
	public RoleSummary()
	{
	}

	public RoleSummary(int roleID, String roleName, boolean roleEnabled, String roleDesc,String fullName,MultiTenancyScope scope)
	{
		// Setters run in this order, and the first invalid value throws, leaving a partly filled
		// object that is never returned.
		setRoleID(roleID);
		setName(roleName);
		setRoleEnabled(roleEnabled);
		setRoleDesc(roleDesc);
		setFullName(fullName);
		setScope(scope);
	}

	@XmlAttribute(name = "enabled", required = true)
	@XmlSchemaType(name = "boolean")
	public boolean getRoleEnabled()
	{
		return m_roleEnabled;
	}

	public void setRoleEnabled(boolean roleEnabled)
	{
		m_roleEnabled = roleEnabled;
	}

	@XmlAttribute(name = "description")
	public String getRoleDesc()
	{
		return m_roleDesc;
	}

	public void setRoleDesc(String roleDesc)
	{
		// Only null is refused; an empty description "" is stored.
		if(roleDesc == null)
		{
			throw new IllegalArgumentException("The role description cannot be null");
		}
		m_roleDesc = roleDesc;
	}

	@XmlAttribute(name = "full-name")
	public String getFullName()
	{
		return m_fullName;
	}

	/**
	 * No check here, so full name may be null, in which case JAXB writes no full-name attribute.
	 */
	public void setFullName(String fullName)
	{
		m_fullName = fullName;
	}


	@XmlAttribute(name = "id")
	@XmlSchemaType(name = "positiveInteger")
	public long getRoleID()
	{
		return m_roleID;
	}

	public void setRoleID(long roleID)
	{
		// Only negative IDs are refused: 0 and 5 are stored, -1 throws IllegalArgumentException.
		if (roleID < 0)
		{
			throw new IllegalArgumentException("The role identifier must be positive");
		}
		m_roleID = roleID;
	}
}
