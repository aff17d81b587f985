package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response message to a TicketListingRequest.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "TicketListingResponse")
public class TicketListingResponse extends Response {
	/**
	 * Null when the session-only constructor is used, until setTicketSummaries is called.
	 */
	private List<TicketSummary> m_ticketSummaries;

	// Disallowing the default constructor access to obtain strictly required fields.
	TicketListingResponse() {
		// Package-private and always throws once super has run, so callers must use a constructor
		// that takes a session ID.
		super(null);
		throw new RuntimeException("The default constructor may not be invoked.");
	}

	/** 
	 * Constructor for TicketListingResponse.
     * @param sessionID The session ID to use.
	 * @param ticketSummaries The ticket summaries list to use.
     */
	public TicketListingResponse(String sessionID, List<TicketSummary> ticketSummaries) {
		super(sessionID);
		// Goes through the setter, which accepts null and empty lists without checks.
		setTicketSummaries(ticketSummaries);
	}

	/** 
	 * Constructor for TicketListingResponse.
     * @param sessionID The session ID to use.
     */
	public TicketListingResponse(String sessionID) {
		super(sessionID);
	}

    /**
     * @return The ticket summaries.
     */
    @XmlElement(name = "TicketSummary")
    public List<TicketSummary> getTicketSummaries() {
        return m_ticketSummaries;
    }

    /**
     * @param ticketSummaries The summaries to be set.
     */
    public void setTicketSummaries(List<TicketSummary> ticketSummaries) {
		m_ticketSummaries = ticketSummaries;
    }
}
