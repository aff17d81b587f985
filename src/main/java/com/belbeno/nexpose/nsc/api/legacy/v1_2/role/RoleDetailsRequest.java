/*
 * JAXB-bound request carrying one required Role element, which identifies the role whose details
 * are wanted. The setter refuses null, so after a successful set the role is never null. A newly
 * built request still holds null until setRole runs.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "RoleDetailsRequest")
public class RoleDetailsRequest extends Request
{

	protected RoleNameType m_role;
	
	@XmlElement(name = "Role", required = true)
	public RoleNameType getRole()
	{
		return m_role;
	}

	public void setRole(RoleNameType role)
	{
		// JAXB sets annotated properties through this setter, so an explicit null role fails here
		// with IllegalArgumentException.
		if (role == null)
		{
			throw new IllegalArgumentException("Role cannot be null");
		}
		m_role = role;
	}

}
