package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.util.NumberUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Contains detailed information about a ticket.
 *
 * @see     TicketListingResponse
 * @see 	TicketHistory
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class TicketInfo extends TicketData {
	/**
	 * Fields start at 0 or null, and each setter rejects such values. An instance is therefore
	 * complete only after every setter has run.
	 */
	private long m_ticketID;
	private String m_author;
	/**
	 * Held as an XMLGregorianCalendar, whereas TicketEntry and TicketSummary keep their created-on
	 * value as java.util.Date.
	 */
	private XMLGregorianCalendar m_createdOn;
	private TicketState m_state;
	private long m_deviceID;
	private TicketHistory m_ticketHistory;

	/**
	 * @return The ticket identifier.
	 * @see #setTicketID(long)
	 */
	@XmlAttribute(name = "id", required = true)
	@XmlSchemaType(name = "positiveInteger")
	public long getTicketID() {
		return m_ticketID;
	}

	/**
	 * Sets the identifier.
	 * @param ticketID The identifier to be set.
	 */
	public void setTicketID(long ticketID) {
		// Zero and negative IDs are rejected. The getter declares the positiveInteger schema type.
		if (!NumberUtils.isPositive(ticketID)) {
			throw new IllegalArgumentException("The ticket identifier must be a positive");
		}
		m_ticketID = ticketID;
	}

	/**
	 * @return The attribute that specifies the author.
	 * @see #setAuthor(String)
	 */
	@XmlAttribute(name = "author", required = true)
	public String getAuthor() {
		return m_author;
	}

	/**
	 * Sets the author.
	 * @param author The author to be set.
	 */
	public void setAuthor(String author) {
		// Null and empty authors are both rejected.
		if (author == null || author.isEmpty()) {
			throw new IllegalArgumentException("The Ticket's author cannot be null or empty");
		}
		m_author = author;
	}

	/**
	 * @return The date the ticket was created-on.
	 * @see #setCreatedOn(XMLGregorianCalendar)
	 */
	@XmlAttribute(name = "created-on", required = true)
	public XMLGregorianCalendar getCreatedOn() {
		return m_createdOn;
	}

	/**
	 * Sets the date the ticket was created.
	 * @param createdOn The value to be set.
	 */
	public void setCreatedOn(XMLGregorianCalendar createdOn) {
		if (createdOn == null) {
			throw new IllegalArgumentException("The ticket creation date cannot be null");
		}
		m_createdOn = createdOn;
	}

	/**
	 * @return The state of the ticket.
	 * @see #setState(TicketState)
	 */
	@XmlAttribute(name = "state", required = true)
	public TicketState getState() {
		return m_state;
	}

	/**
	 * Sets the state of the ticket.
	 * @param state The state to be set.
	 */
	public void setState(TicketState state) {
		// Only null is refused. Any TicketState constant is accepted, TICKET_UNKNOWN included.
		if (state == null) {
			throw new IllegalArgumentException("Ticket state cannot be null");
		}
		m_state = state;
	}

	/**
	 * @return The identifier of the device the ticket references.
	 * @see #setDeviceID(long)
	 */
	@XmlAttribute(name = "device-id", required = true)
	public long getDeviceID() {
		return m_deviceID;
	}

	/**
	 * Sets the device identifier for the ticket.
	 * @param deviceID The device identifier to be set.
	 */
	public void setDeviceID(long deviceID) {
		// Must be positive like the ticket ID. Unlike TicketSummary, the getter declares no
		// positiveInteger schema type.
		if (!NumberUtils.isPositive(deviceID)) {
			throw new IllegalArgumentException("Device identifier must be postive");
		}
		m_deviceID = deviceID;
	}

	/**
	 * @return The history for the ticket.
	 * @see #setTicketHistory(TicketHistory)
	 */
	@XmlElement(name = "TicketHistory", required = true)
	public TicketHistory getTicketHistory() {
		return m_ticketHistory;
	}

	/**
	 * Sets the ticket history, which a persistent log of activity surrounding the ticket.
	 * @param history The history to set.
	 */
	public void setTicketHistory(TicketHistory history) {
		// Only null is refused. A TicketHistory that has never had entries added is accepted as
		// empty.
		if (history == null) {
			throw new IllegalArgumentException("Ticket history cannot be null");
		}
		m_ticketHistory = history;
	}
}
