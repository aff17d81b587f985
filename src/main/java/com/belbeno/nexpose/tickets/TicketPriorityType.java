/*
 * Names the five ticket priority levels, each holding a number from 1 to 9 that steps by two and a
 * lowercase description. The two lookups, by number or by description, return NORMAL when nothing
 * matches, and isValidTicketPriority accepts the same five numbers.
 */
package com.belbeno.nexpose.tickets;

public enum TicketPriorityType
{
	LOW(1, "low"),
	MODERATE(3, "moderate"),
	NORMAL(5, "normal"),
	HIGH(7, "high"),
	CRITICAL(9, "critical");

    private final int m_priority;
    private final String m_description;

    TicketPriorityType(int priority, String description)
    {
		m_priority = priority;
        m_description = description;
    }

	public int getPriority() {
		return m_priority;
	}

	public String getDescription() {
		return m_description;
	}

	public static TicketPriorityType getTicketPriority(final int priority) {
		for (TicketPriorityType candidatePriority : TicketPriorityType.values()) {
			if (candidatePriority.getPriority() == priority) {
				return candidatePriority;
			}
		}
		// Any number outside 1, 3, 5, 7 and 9 falls back to NORMAL, so getTicketPriority(4)
		// returns NORMAL, not MODERATE or HIGH.
		return TicketPriorityType.NORMAL;
	}
	
	public static TicketPriorityType getTicketPriority(final String description) {
		for (TicketPriorityType candidatePriority : TicketPriorityType.values()) {
			// The match is exact and case-sensitive, so "High" and null both fall through to
			// NORMAL.
			if (candidatePriority.getDescription().equals(description)) {
				return candidatePriority;
			}
		}
		return TicketPriorityType.NORMAL;
	}
	
	public static boolean isValidTicketPriority(final int priority) {
		switch (priority) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 9:
				return true;
			default:
				return false;
		}
	}

    /**
     * Each case returns the same text as that constant's description.
     */
    @Override
    public String toString() {
        switch (this) {
            case CRITICAL:
                return "critical";
            case HIGH:
                return "high";
            case NORMAL:
                return "normal";
            case MODERATE:
                return "moderate";
            case LOW:
                return "low";
            
            default:
                return "normal"; // anything undefined falls back to the default priority
        }
    }
}
