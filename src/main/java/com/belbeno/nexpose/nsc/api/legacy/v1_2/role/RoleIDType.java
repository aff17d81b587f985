package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.util.NumberUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class RoleIDType extends RoleType
{
	/**
	 * Boxed, so an instance made with the no-argument constructor has no id until setRoleID, which
	 * refuses null and any value failing NumberUtils.isPositive.
	 */
	protected Integer m_roleID;

	/**
	 * Creates a new instance of this class. This default constructor is not
	 * intended for general use.
	 * 
	 */
	public RoleIDType()
	{
	}

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param roleID
	 *            Role identifier
	 */
	public RoleIDType(Integer roleID)
	{
		setRoleID(roleID);
	}

	@XmlAttribute(name = "id", required = true)
	@XmlSchemaType(name = "positiveInteger")
	public Integer getRoleID()
	{
		return m_roleID;
	}

	public void setRoleID(Integer roleID)
	{
		if (roleID == null)
		{
			throw new IllegalArgumentException("The role ID cannot be null");
		}
		// Unboxing cannot throw here, because null was rejected above.
		if (!NumberUtils.isPositive(roleID.intValue()))
		{
			throw new IllegalArgumentException("The role ID must be a positive integer");
		}
		m_roleID = roleID;
	}
}
