package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Container for the history information of a ticket. All ticket actions (state changes,
 * comments) are recorded in a data structure and available for review.
 *
 * @see     TicketEntry
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class TicketHistory {
	/**
	 * Starts as an empty list, so addEntry can append without an earlier setEntries call.
	 */
	private List<TicketEntry> m_entries = new ArrayList<TicketEntry>();

    /**
     * @return The ticket history entries.
     */
    @XmlElement(name = "Entry", required = true)
    public List<TicketEntry> getEntries() {
        return m_entries;
    }

    /**
     * Sets the ticket history entries.
     * @param entries The entries to be set.
     */
    public void setEntries(List<TicketEntry> entries) {
		// An empty list is refused here, but the empty default can still be filled one entry at a
		// time through addEntry.
		if (entries == null || entries.isEmpty()) {
			throw new IllegalArgumentException("Ticket Entries cannot be null or empty");
		}
		m_entries = entries;
    }

    /**
     * Adds a TicketEntry to the TicketHistory
     * @param entry The entry to add
     */
    public void addEntry(TicketEntry entry){
		// Keeps null out of the entries list.
		if (entry == null) {
			throw new IllegalArgumentException("Ticket Entry can not be null");
		}
    	this.m_entries.add(entry);
    }
}
