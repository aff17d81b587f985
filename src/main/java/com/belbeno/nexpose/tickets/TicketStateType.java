/*
 * Pairs each one-letter ticket state code with a display description. getTicketState maps a code
 * back to its constant, toString returns the code, and isValidTicketState accepts the ten real
 * codes but not the "U" code used for unknown states.
 */
package com.belbeno.nexpose.tickets;

public enum TicketStateType {

	TICKET_OPENED("O", "Created ticket"),
	TICKET_ASSIGNED("A", "Assigned ticket"),
	TICKET_COMMENTED("M", "Added comment"),
	TICKET_FIXED("X", "Problem Fixed"),
	TICKET_PARTIAL_FIX("P", "Applied Partial Fix"),
	TICKET_REJECTED_FIX("R", "Rejected Fix"),
	TICKET_PRIORITIZED("Z", "Prioritized"),
	TICKET_FALSE_POSITIVE("F", "Closed - Not Reproducible"),
	TICKET_IGNORE_POLICY("I", "Closed - Will not be fixed"),
	TICKET_CLOSED("C", "Closed"),
	TICKET_UNKNOWN("U", "Unknown");
	
	private String m_state;
	private String m_description;
	
	private TicketStateType(String state, String description) {
		m_state = state;
		m_description = description;
	}
	
	public String getState() {
		return m_state;
	}
	
	public String getDescription() {
		return m_description;
	}
	
	/**
	 * Runs a linear scan over all constants. Null or empty input throws, while an unmatched code
	 * such as "Q" falls back to TICKET_UNKNOWN.
	 */
	public static TicketStateType getTicketState(String ticketState) {
		if(ticketState == null || ticketState.isEmpty()) {
			throw new IllegalArgumentException("Ticket state cannot be null or empty");
		}
		for(TicketStateType type : TicketStateType.values()) {
			if(type.getState().equals(ticketState)) {
				return type;
			}
		}
		return TICKET_UNKNOWN;
	}

	public static String getStateDescription(String ticketState) {
		return getTicketState(ticketState).getDescription();
	}
	
	@Override
	public String toString() {
		// Returns the same letter as getState, so the code is what string concatenation and
		// logging show.
		switch(this) {
		case TICKET_OPENED   :
			return "O";
			
		case TICKET_ASSIGNED :
			return "A";
			
		case TICKET_COMMENTED   :
			return "M";
			
		case TICKET_FIXED   :
			return "X";
			
		case TICKET_PARTIAL_FIX   :
			return "P";
			
		case TICKET_REJECTED_FIX   :
			return "R";
			
		case TICKET_PRIORITIZED :
			return "Z";
			
		case TICKET_FALSE_POSITIVE :
			return "F";
			
		case TICKET_IGNORE_POLICY :
			return "I";
			
		case TICKET_CLOSED :
			return "C";
			
		default :
			return "U";
		}
	}
	
	public static boolean isValidTicketState(String state) {
		if(state == null) {
			return false;
		}
		// Codes are exactly one character long, so "OA" is rejected even though it starts with a
		// valid letter.
		if(state.isEmpty() || state.length() > 1) {
			return false;
		}
		// "U" is not listed, so a state that getTicketState maps to TICKET_UNKNOWN still fails
		// this check.
		switch(state.charAt(0)) {
		case 'O' :
		case 'A' :
		case 'M' :
		case 'X' :
		case 'P' :
		case 'R' :
		case 'Z' :
		case 'F' :
		case 'I' :
		case 'C' :
			return true;
			
			default :
				return false;	
		}
	}
}
