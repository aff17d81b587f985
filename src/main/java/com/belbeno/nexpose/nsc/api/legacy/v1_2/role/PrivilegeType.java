/*
 * JAXB type holding a single required boolean attribute named enabled; access type NONE means only
 * the annotated getter is mapped, and the flag is false until set.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "PrivilegeType")
public class PrivilegeType {
	
	public PrivilegeType() {
		// Nothing to do
	}
	
	protected boolean m_enabled;

	@XmlAttribute(name = "enabled", required = true)
	public boolean isEnabled() {
		return m_enabled;
	}

	public void setEnabled(boolean enabled) {
		m_enabled = enabled;
	}
	
}
