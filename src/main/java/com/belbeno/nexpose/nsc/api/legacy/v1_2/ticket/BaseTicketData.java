/*
 * Holds the name, assignee and priority that ticket payloads share, exposed as XML attributes
 * through the getters. Each setter rejects a missing value, and the name setter also caps the
 * length at MAX_CHAR. The three-argument constructor delegates to the setters, so it enforces all
 * of these rules.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class BaseTicketData
{
	/**
	 * The limit is inclusive: a 255-character name is accepted and a 256-character name throws.
	 */
	public static final int MAX_CHAR = 255;

	protected String m_ticketName;

	protected String m_assignedTo;

	protected TicketPriority m_priority;

	/**
	 * Assigns empty strings directly instead of calling the setters, so a new instance holds a
	 * name and assignee that the setters would reject until real values are set; priority starts
	 * at NORMAL.
	 */
	public BaseTicketData() {
		m_ticketName = new String();
		m_priority = TicketPriority.NORMAL;
		m_assignedTo = new String();
	}

	public BaseTicketData(String ticketName, String assignedTo, TicketPriority priority)
	{
		setTicketName(ticketName);
		setAssignedTo(assignedTo);
		setPriority(priority);
	}

	@XmlAttribute(name = "name", required = true)
	public String getTicketName()
	{
		return m_ticketName;
	}

	public void setTicketName(String ticketName)
	{
		// Null is checked first so that isEmpty is never called on a null reference.
		if((ticketName == null) || ticketName.isEmpty()) {
			throw new IllegalArgumentException("The ticket name must be specified");
		}
		if(ticketName.length() > MAX_CHAR) {
			throw new IllegalArgumentException("Ticket name has " + ticketName.length() + " characters, maximum length is " + MAX_CHAR);
		}
		m_ticketName = ticketName;
	}

	@XmlAttribute(name = "assigned-to", required = true)
	public String getAssignedTo()
	{
		return m_assignedTo;
	}

	public void setAssignedTo(String assignedTo)
	{
		if((assignedTo == null) || assignedTo.isEmpty()) {
			throw new IllegalArgumentException("Assigned user must be specified");
		}
		m_assignedTo = assignedTo;
	}

	@XmlAttribute(name = "priority", required = true)
	public TicketPriority getPriority()
	{
		return m_priority;
	}

	public void setPriority(TicketPriority priority)
	{
		if(priority == null) {
			throw new IllegalArgumentException("The ticket priority cannot be null");
		}
		m_priority = priority;
	}
}
