package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.util.NumberUtils;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains a summary about a Ticket.
 *
 * @see     TicketListingResponse
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class TicketSummary extends BaseTicketData {
	/**
	 * Protected fields can be assigned directly by subclasses, which bypasses the setter checks.
	 */
	protected long m_id;
	protected TicketState m_state;
	protected long m_deviceID;
	protected String m_author;
	protected Date m_createdOn;

	/**
	 * Leaves the IDs at 0 and the other fields null, none of which the setters would accept.
	 */
	public TicketSummary() {
	}

	public TicketSummary(
			long id, 
			String name, 
			String assignee, 
			TicketPriority priority, 
			TicketState state, 
			long deviceID, 
			String author,
		    Date createdOn) {
		// Name, assignee and priority are handled by BaseTicketData. The listing handler replaces
		// a null assignee with "none" before calling this constructor.
		super(
				name, 
				assignee, 
				priority);
		
		// The setters run in this order, and the first one that fails throws and abandons the
		// object. A non-positive ID or device ID, or a null state, author or date, makes
		// construction fail.
		setID(id);
		setState(state);
		setDeviceID(deviceID);
		setAuthor(author);
		setCreatedOn(createdOn);
	}

	/**
	 * @return The ticket identifier.
	 * @see #setID(long)
	 */
	@XmlAttribute(name = "id", required = true)
	@XmlSchemaType(name = "positiveInteger")
	public long getID() {
		return m_id;
	}

	/**
	 * Sets the identifier of the ticket.
	 * @param id The identifier to be set.
	 */
	public void setID(long id) {
		// Zero and negative IDs are rejected, in line with the positiveInteger schema type on the
		// getter.
		if (!NumberUtils.isPositive(id)) {
			throw new IllegalArgumentException("The ticket identifier must be a positive integer.");
		}
		m_id = id;
	}

	/**
	 * @see #setState(TicketState)
	 * @return The ticket state.
	 */
	@XmlAttribute(name = "state", required = true)
	public TicketState getState() {
		return m_state;	
	}

	/**
	 * Sets the value of the ticket state.
	 * @param state The state to be set.
	 */
	public void setState(TicketState state) {
		// Only null is refused. TICKET_UNKNOWN, which getTicketState returns for codes it does not
		// recognise, is accepted.
		if (state == null) {
			throw new IllegalArgumentException("The state of the ticket cannot be null");
		}
		m_state = state;
	}

	/**
	 * @return The device identifier of the device the ticket references.
	 * @see #setDeviceID(long)
	 */
	@XmlAttribute(name = "device-id", required = true)
	@XmlSchemaType(name = "positiveInteger")
	public long getDeviceID() {
		return m_deviceID;
	}

	/**
	 * Sets the value of Device ID.
	 * @param deviceID The device identifier to be set. 
	 */
	public void setDeviceID(long deviceID) {
		// Zero and negative device IDs are rejected. The listing handler passes the asset ID
		// straight in.
		if (!NumberUtils.isPositive(deviceID)) {
			throw new IllegalArgumentException("The device identifier must be a positive integer.");
		}
		m_deviceID = deviceID;
	}

	/**
	 * @see #setAuthor(String)
	 * @return The author of the ticket.
	 */
	@XmlAttribute(name = "author", required = true)
	public String getAuthor() {
		return m_author;
	}

	/**
	 * Sets the value of the author of the ticket.
	 * @param author The author to be set.
	 */
	public void setAuthor(String author) {
		// Null and empty authors are both rejected. The listing handler passes the ticket creator
		// unchanged.
		if (author == null || author.isEmpty()) {
			throw new IllegalArgumentException("The author must be specified");
		}
		m_author = author;
	}

	/**
	 * @return The date the ticket was created.
	 * @see #setCreatedOn(Date)
	 */
	@XmlAttribute(name = "created-on", required = true)
	public Date getCreatedOn() {
		return m_createdOn;
	}

	/**
	 * Sets the value of the date the ticket was created.
	 * @param createdOn The Date to be set.
	 */
	public void setCreatedOn(Date createdOn) {
		// Only null is refused. Any Date value, including one built from an open date of 0, is
		// accepted.
		if (createdOn == null) {
			throw new IllegalArgumentException("Ticket creation date cannot be null");
		}
		m_createdOn = createdOn;
	}
}
