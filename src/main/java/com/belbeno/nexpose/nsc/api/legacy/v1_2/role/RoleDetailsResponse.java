/*
 * JAXB-bound response holding a single RoleIDType as its required Role element, alongside the sync
 * ID kept by Response. The no-argument constructor exists but always throws. Instances must
 * therefore come from the syncId constructor, and the role is then attached with setRoleIDType.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "RoleDetailsResponse")
public class RoleDetailsResponse extends Response
{
	
	private RoleIDType m_role;
	
	/**
	 * This default constructor is not intended for general use and may not be
	 * invoked.
	 */
	public RoleDetailsResponse()
	{
		// The superclass call has to come first in a constructor, so the throw follows it.
		super(null);
		throw new RuntimeException("The default constructor may not be invoked.");
	}
	
	public RoleDetailsResponse(String syncId)
	{
		super(syncId);
	}
	
	@XmlElement(name = "Role", required = true)
	public RoleIDType getRoleIDType()
	{
		return m_role;
	}

	public void setRoleIDType(RoleIDType role)
	{
		// Null is accepted here, so the required Role element can still be left empty.
		m_role = role;
	}
}
