/*
 * Empty response for ticket deletion that carries only the sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "TicketDeleteResponse")
public class TicketDeleteResponse extends Response
{

	/**
	 * Package-private and always throws after super(null), so only the sync-ID constructor yields
	 * an instance.
	 */
	TicketDeleteResponse()
	{
		super(null);
		throw new RuntimeException("The default constructor may not be invoked.");
	}

	public TicketDeleteResponse(String syncID)
	{
		super(syncID);
	}

}
