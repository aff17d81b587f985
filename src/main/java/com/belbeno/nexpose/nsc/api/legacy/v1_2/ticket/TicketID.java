package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.util.NumberUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Ticket ID is an XML-serializable ID for a ticket.
 *
 * @see     TicketDetailsRequest
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class TicketID {
	/**
	 * Left at 0 by the no-arg constructor, a value that setID itself would reject.
	 */
	private long m_id;

    /**
     * Default constructor.
     */
    public TicketID() {}

    /**
     * Constructor that sets identifier.
     *
     * @param id The identifier to be set.
     */
    public TicketID(long id){
    	setID(id);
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
	 * Sets the identifier.
	 * @param id The identifier to be set.
	 */
	public void setID(long id) {
		// IDs that are not positive are rejected, in line with the positiveInteger schema type
		// declared on the getter.
		if (!NumberUtils.isPositive(id)) {
			throw new IllegalArgumentException("The ticket identifier must be a positive integer");
		}
		m_id = id;
	}
}
