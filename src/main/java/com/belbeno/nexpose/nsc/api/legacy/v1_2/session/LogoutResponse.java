/*
 * Acknowledges a logout, carrying only the sync ID held by the Response base.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.session;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "LogoutResponse")
public class LogoutResponse extends Response
{
	public LogoutResponse()
	{
		super(null);

		// Every no-argument construction throws after the base call, so responses come only from
		// the sync-ID constructor.
		throw new RuntimeException("The default constructor may not be invoked.");
	}

	public LogoutResponse(String syncID)
	{
		super(syncID);
	}
}
