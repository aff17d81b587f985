package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response message to a TicketDetailsRequest.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "TicketDetailsResponse")
public class TicketDetailsResponse extends Response {
	/**
	 * Stays null until setTicketInfos runs, because neither constructor sets it.
	 */
	private List<TicketInfo> m_ticketInfos;

	/**
	 * Default constructor.  This constructor is forbidden.
	 * @see     Response()
	 */
	public TicketDetailsResponse() {
		// Java requires the super call first, so the base Response is built with a null sync ID
		// before the exception is thrown.
		super(null);
		throw new RuntimeException("The default constructor may not be invoked.");
	}

	/** 
	 * Constructor for TicketDetailsResponse.
     * @see     Response()
	 * @param   syncID The Session ID to use.
     */
	public TicketDetailsResponse(String syncID) {
		super(syncID);
	}

    /**
     * @return The ticket information list.
     */
    @XmlElement(name = "TicketInfo", required = true)
    public List<TicketInfo> getTicketInfos() {
        return m_ticketInfos;
    }

    /**
     * Sets ticket information.
     * @param ticketInfo The ticket information to be set.
     */
    public void setTicketInfos(List<TicketInfo> ticketInfo) {
		// Null is rejected but an empty list is accepted, unlike TicketDetailsRequest.setTickets,
		// which also refuses empty lists.
		if (ticketInfo == null) {
			throw new IllegalArgumentException("Ticket information list cannot be null");
		}
		m_ticketInfos = ticketInfo;
    }
}
