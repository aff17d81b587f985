/*
 * Request with root element TicketDeleteRequest, listing the tickets to delete as one Ticket
 * element each, with no wrapper element.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "TicketDeleteRequest")
public class TicketDeleteRequest extends Request
{
	/**
	 * Null until set; the setter stores whatever list it is given.
	 */
	protected List<TicketID> m_ticketIDs;

	@XmlElement(name = "Ticket", required = true)
	public List<TicketID> getTicketIDs()
	{
		return m_ticketIDs;
	}

	public void setTicketIDs(List<TicketID> ticketIDs) {
		m_ticketIDs = ticketIDs;
	}
}
