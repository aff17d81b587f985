/*
 * Response that carries the created or updated ticket's ID as the id attribute, alongside the sync
 * ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "TicketCreateResponse")
public class TicketCreateResponse extends Response
{
	protected long m_ticketID;

	/**
	 * Calls super(null) only to satisfy the superclass, then always throws, so instances must come
	 * from the sync-ID constructors.
	 */
	public TicketCreateResponse()
	{
		super(null);
		throw new RuntimeException("The default constructor may not be invoked.");
	}

	/**
	 * Leaves the ticket ID at 0.
	 */
	public TicketCreateResponse(String syncID)
	{
		super(syncID);
	}

	public TicketCreateResponse(String syncID, long ticketID)
	{
		super(syncID);
		m_ticketID = ticketID;
	}

	@XmlAttribute(name = "id")
	public long getTicketID()
	{
		return m_ticketID;
	}

	public void setTicketID(long ticketID)
	{
		m_ticketID = ticketID;
	}
}
