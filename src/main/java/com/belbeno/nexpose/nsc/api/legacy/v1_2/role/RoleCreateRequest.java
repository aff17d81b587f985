/*
 * JAXB root element RoleCreateRequest carrying one required Role element, the role definition to
 * create; with access type NONE only the annotated getter is bound.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "RoleCreateRequest")
public class RoleCreateRequest extends Request {
	
	public RoleCreateRequest() {
		// Nothing to do
	}
	
	/**
	 * Stays null until it is set or unmarshalled.
	 */
	protected RoleType m_roleType;

	@XmlElement(name = "Role", required = true)
	public RoleType getRoleType() {
		return m_roleType;
	}

	public void setRoleType(RoleType roleType) {
		m_roleType = roleType;
	}
}
