package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An entry corresponding to a comment on a ticket.
 *
 * @see     TicketHistory
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class TicketEntry {
	/**
	 * Every field starts as null. Only the setters enforce the required values, so an entry whose
	 * setters never ran holds nulls.
	 */
	private String m_author;
	private Date m_createdOn;
	private String m_comment;
	private TicketEvent m_event;

    /**
     * @return The author of the ticket.
     */
    @XmlAttribute(name = "author", required = true)
    public String getAuthor() {
        return m_author;
    }

    /**
     * Sets the author of the ticket.
     * @param author The ticket author to be set.
     */
    public void setAuthor(String author) {
		// Empty authors are rejected as well, although the message mentions only null.
		if (author == null || author.isEmpty()) {
			throw new IllegalArgumentException("Ticket's Author cannot be null");
		}
		m_author = author;
    }

    /**
     * @return The created-on date element.
     */
    @XmlAttribute(name = "created-on", required = true)
    public Date getCreatedOn() {
        return m_createdOn;
    }

    /**
     * Sets the creation date.
     * @param createdOn The created-on date to be set.
     */
    public void setCreatedOn(Date createdOn) {
		if (createdOn == null) {
			throw new IllegalArgumentException("The Ticket creation date cannot be null");
		}
		m_createdOn = createdOn;
    }

    /**
     * @return The comment associated with the ticket.
     */
    @XmlElement(name = "Comment")
    public String getComment() {
        return m_comment;
    }

    /**
     * Sets the ticket comment.
     * @param comment The ticket comment to be set.
     */
    public void setComment(String comment) {
		// A null comment is stored as an empty string, so once this setter has run getComment
		// returns non-null.
		if (comment == null) {
			m_comment = "";
		} else {
			m_comment = comment;
		}
    }

    /**
     * @return The event details
     */
    @XmlElement(name = "Event", required = true)
    public TicketEvent getEvent() {
        return m_event;
    }

    /**
     * Sets the event details of a ticket
     * @param event The event details to set.
     */
    public void setEvent(TicketEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("Ticket Event cannot be null");
		}
		m_event = event;
    }
}
