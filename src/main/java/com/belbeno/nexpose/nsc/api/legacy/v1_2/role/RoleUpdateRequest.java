/*
 * JAXB root element for a role update request. It carries the role to update as a required Role
 * child element, held in m_role, which stays null until it is set or unmarshalled.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "RoleUpdateRequest")
public class RoleUpdateRequest extends Request {
    protected RoleIDType m_role;
    
    @XmlElement(name = "Role", required = true)
    public RoleIDType getRoleIDType(){
        return m_role;
    }

    public void setRoleIDType(RoleIDType role){
        this.m_role = role;
    }
}
