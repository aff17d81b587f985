/*
 * Specializes the alert resource for syslog only by reporting 514, the standard syslog port, as
 * its default port.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.nexpose.nsc.controller.dto.credentials.ServiceType;

/**
 * Specific alert resource that applies to SYSLOG.
 */
@ServiceType
public class SyslogAlertResource extends AlertResource
{
	public static final int DEFAULT_PORT = 514;

	public SyslogAlertResource()
	{
		// public constructor
	}

	public SyslogAlertResource(String id, String type)
	{
		super(id, type);
	}

	@Override
	@JsonIgnore
	public int getDefaultPort()
	{
		return DEFAULT_PORT;
	}
}
