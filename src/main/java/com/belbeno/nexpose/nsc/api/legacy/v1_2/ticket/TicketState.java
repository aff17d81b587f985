package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nexpose.tickets.TicketStateType;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the possible states for ticket and its events.
 * <OL>
 * <li>"O" Opened</li>
 * <li>"A" Assigned</li>
 * <li>"M" Commented</li>
 * <li>"X" Fixed</li>
 * <li>"P" Partial Fix</li>
 * <li>"R" Rejected Fix</li>
 * <li>"Z" Prioritized</li>
 * <li>"F" False Positive</li>
 * <li>"I" Ignore Policy</li>
 * <li>"C" Closed</li>
 * <li>"U" Unknown</li>
 * </OL>
 */
@XmlType
@XmlEnum
public enum TicketState {
     /**
      * The XML form of each state is the single-letter code listed in the class comment.
      */
     @XmlEnumValue("O")   TICKET_OPENED(TicketStateType.TICKET_OPENED),
     @XmlEnumValue("A")   TICKET_ASSIGNED(TicketStateType.TICKET_ASSIGNED),
     @XmlEnumValue("M")   TICKET_COMMENTED(TicketStateType.TICKET_COMMENTED),
     @XmlEnumValue("X")   TICKET_FIXED(TicketStateType.TICKET_FIXED),
     @XmlEnumValue("P")   TICKET_PARTIAL_FIX(TicketStateType.TICKET_PARTIAL_FIX),
     @XmlEnumValue("R")   TICKET_REJECTED_FIX(TicketStateType.TICKET_REJECTED_FIX),
     @XmlEnumValue("Z")   TICKET_PRIORITIZED(TicketStateType.TICKET_PRIORITIZED),
     @XmlEnumValue("F")   TICKET_FALSE_POSITIVE(TicketStateType.TICKET_FALSE_POSITIVE),
     @XmlEnumValue("I")   TICKET_IGNORE_POLICY(TicketStateType.TICKET_IGNORE_POLICY),
     @XmlEnumValue("C")   TICKET_CLOSED(TicketStateType.TICKET_CLOSED),
     @XmlEnumValue("U")   TICKET_UNKNOWN(TicketStateType.TICKET_UNKNOWN);

     private TicketStateType m_state;
     
     TicketState(TicketStateType state) {
         m_state = state;
     }
    
    /**
     * @return The state code for a given state.
     */
    public String getState() {
		return m_state.getState();
    }
    
    /**
     * @return The state description.
     */
    public String getDescription() {
		return m_state.getDescription();
    }

    /**
     * @return The ticket state matching the given code, or TICKET_UNKNOWN if none matches.
     */
    public static TicketState getTicketState(String state){        
		// Null and empty input throws. A whitespace-only string passes this check and is trimmed
		// to an empty string before matching.
		if (state == null || state.isEmpty()) {
			throw new IllegalArgumentException("Ticket state cannot be null or empty");
		}		
		
		// Surrounding whitespace is ignored. Otherwise the comparison is exact and case-sensitive.
		state = state.trim();
		for(TicketState t : values()){
			if(t.getState().equals(state)){
				return t;
			}
		}
        // Any code that matches no constant maps to TICKET_UNKNOWN instead of throwing.
        return TicketState.TICKET_UNKNOWN;
    }
    
    /**
     * Follows getTicketState's rules: it throws on null or empty input, and an unknown code gives
     * TICKET_UNKNOWN's description.
     */
    public static String getStateDescription(String state){
    	return getTicketState(state).getDescription();
    }  

     /**
      * Returns the wrapped type's text, not the constant name.
      */
     @Override
     public String toString() {
		 return m_state.toString();
     }

 	 /**
 	  * Validation is delegated to TicketStateType rather than checked against values().
 	  * TicketEvent.setState depends on this check.
 	  */
 	 public static boolean isValidTicketState(String state) {
 		return TicketStateType.isValidTicketState(state);
     }
}
