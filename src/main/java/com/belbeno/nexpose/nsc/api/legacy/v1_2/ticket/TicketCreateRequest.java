/*
 * Request with root element TicketCreateRequest, carrying the ticket creation data in a required
 * TicketCreate element that TicketCreateHandler reads.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "TicketCreateRequest")
public class TicketCreateRequest extends Request
{
	protected TicketCreateData m_ticketCreateData;

	@XmlElement(name = "TicketCreate", required = true)
	public TicketCreateData getTicketCreateData()
	{
		return m_ticketCreateData;
	}

	/**
	 * No null check; the handler passes the stored value straight to the assembler.
	 */
	public void setTicketCreateData(TicketCreateData data)
	{
		m_ticketCreateData = data;
	}
}
