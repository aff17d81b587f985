package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request to get details about a list of tickets.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "TicketDetailsRequest")
public class TicketDetailsRequest extends Request {
	/**
	 * Starts as an empty list, so getTickets never returns null even when no Ticket elements are
	 * read.
	 */
	private List<TicketID> m_tickets = new ArrayList<TicketID>();

    /**
     * @return The list of ticket identifiers.
     */
    @XmlElement(name = "Ticket", required = true)
    public List<TicketID> getTickets() {
        return m_tickets;
    }

    /**
     * @param tickets The ticket identifiers to be set.
     */
    public void setTickets(List<TicketID> tickets) {
		// Null and empty lists are both rejected. The caller's list is stored by reference, so
		// later changes to it show up here.
		if (tickets == null || tickets.isEmpty()) {
			throw new IllegalArgumentException("Tickets cannot be null or empty");
		}
		m_tickets = tickets;
    }
}
