/*
 * Maps the five XML priority names onto TicketPriorityType values, delegating number, description
 * and toString to the wrapped type, and looks constants up by number or by description.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nexpose.tickets.TicketPriorityType;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the possible priority levels for ticket.
 */
@XmlType
@XmlEnum
public enum TicketPriority {
	 @XmlEnumValue("low")            LOW(TicketPriorityType.LOW),
     @XmlEnumValue("moderate")       MODERATE(TicketPriorityType.MODERATE),
     @XmlEnumValue("normal")         NORMAL(TicketPriorityType.NORMAL),
     @XmlEnumValue("high")           HIGH(TicketPriorityType.HIGH),
     @XmlEnumValue("critical")       CRITICAL(TicketPriorityType.CRITICAL);

	 private TicketPriorityType m_ticketPriorityType;
	 
	 TicketPriority(TicketPriorityType ticketPriorityType) {
	        m_ticketPriorityType = ticketPriorityType;
	    }

	/**
	 * @return The priority level.
     */
	public int getPriority() {
		 return m_ticketPriorityType.getPriority();
	 }
	    
	/**
	 * @return The priority description.
     */
	public String getDescription() {
		return m_ticketPriorityType.getDescription();
	}
	
	/**
	 * Linear search by priority number; a number matching no constant returns NORMAL instead of
	 * failing, so callers cannot tell an unknown number from a real normal priority.
	 */
	public static TicketPriority getTicketPriority(int priorityId){                                            
		for(TicketPriority t : TicketPriority.values()){
			if (t.getPriority() == priorityId) {
				return t;
			}
		}
		return TicketPriority.NORMAL;
    }	    

	/**
	 * Descriptions are compared exactly and case-sensitively; a null or unmatched description also
	 * falls back to NORMAL.
	 */
	public static TicketPriority getTicketPriority(String description){                                            
		for(TicketPriority t : TicketPriority.values()){
			if (t.getDescription().equals(description)) {
				return t;
			}
		}
		return TicketPriority.NORMAL;
    }	
	
	/**
	 * Validity is decided by TicketPriorityType, not by searching this enum's constants.
	 */
	public static boolean isValidTicketPriority(int state) {
		return TicketPriorityType.isValidTicketPriority(state);
	}
	
    /**
     * Returns the wrapped TicketPriorityType's text rather than the constant name.
     */
    @Override
    public String toString(){
        return m_ticketPriorityType.toString();
    }
}
