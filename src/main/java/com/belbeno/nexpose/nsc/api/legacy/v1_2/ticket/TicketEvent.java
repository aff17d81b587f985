package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Detailed information for an event within a ticket history.
 *
 * @see     TicketHistory
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class TicketEvent {
	/**
	 * Both fields default to the TICKET_UNKNOWN code and description, so an event whose setters
	 * never ran still has a state and a non-empty description.
	 */
	private String m_state      = TicketState.TICKET_UNKNOWN.getState();
	private String m_eventDesc  = TicketState.TICKET_UNKNOWN.getDescription();

    /**
     * @return The ticket state, should be set to one of the TicketState values <code>TicketState.getState()</code>.
     */
    @XmlAttribute(name = "state", required = true)
    public String getState() {
        return m_state;
    }

    /**
     * Sets the ticket state.
     * @param state The ticket state to be set.
     */
    public void setState(String state) {
		// Null is handled here so it never reaches isValidTicketState. Any other code must pass
		// TicketStateType's own validation.
		if (state == null || !TicketState.isValidTicketState(state)){
			throw new IllegalArgumentException("Invalid Ticket State: " + (state == null ? "null" : state));
		}
		m_state = state;
    }

    /**
     * @return The ticket event description string.
     */
    @XmlValue
    public String getEventDesc() {
        return m_eventDesc;
    }

    /**
     * Sets the ticket event description.
     * @param EventDesc The ticket event description to be set.
     */
    public void setEventDesc(String EventDesc) {
		// Empty descriptions are rejected. This value is written as the text content of the event
		// element.
		if (EventDesc == null || EventDesc.isEmpty()) {
			throw new IllegalArgumentException("Ticket event description cannot be null or empty");
		}
		m_eventDesc = EventDesc;
    }
}
