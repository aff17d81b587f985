/*
 * JAXB-bound request whose only mapped content is the required Role element, naming the role to
 * delete. XmlAccessType.NONE limits mapping to the annotated getter.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = { "role" })
@XmlRootElement(name = "RoleDeleteRequest")
public class RoleDeleteRequest extends Request
{
	protected RoleNameType m_role;

	@XmlElement(name = "Role", required = true)
	public RoleNameType getRole()
	{
		return m_role;
	}

	// Accepts null, unlike RoleDetailsRequest.setRole.
	public void setRole(RoleNameType roleNameType)
	{
		m_role = roleNameType;
	}
}
