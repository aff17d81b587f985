/*
 * JAXB root element RoleCreateResponse that reports the new role's ID as its required id
 * attribute, alongside the sync ID handled by Response.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "RoleCreateResponse")
public class RoleCreateResponse extends Response {
	
	/**
	 * Always throws, so every response must be built with a sync ID.
	 */
	public RoleCreateResponse(){
		super(null);
		throw new RuntimeException("The default constructor may not be invoked.");
	}
	
	/**
	 * Leaves the role ID at 0.
	 */
	public RoleCreateResponse(String syncId){
		super(syncId);
	}
	
	public RoleCreateResponse(String syncId, long id) {
		super(syncId);
		m_roleID = id;
	}
	
	protected long m_roleID;

	@XmlAttribute(name = "id", required = true)
	public long getRoleID() {
		return m_roleID;
	}

	public void setRoleID(long roleID) {
		m_roleID = roleID;
	}

}
