package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request to search a list of tickets by attributes.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "TicketListingRequest")
public class TicketListingRequest extends Request {

	/**
	 * Starts as an empty list, so a request with no Filter elements lists every ticket.
	 */
	private List<Filter> m_filters = 					new ArrayList<Filter>();

	/**
	 * @return The filters to apply to the query.
	 */
	@XmlElement(name = "Filter")
    public List<Filter> getFilters() {
		return m_filters;
	}
	
	/**
	 * Sets the filter to apply to the query, allowing a result set to be narrowed to
	 * a subset of matching results.
	 * @param filters The filters to apply to the query.
	 */
	public void setFilters(List<Filter> filters){
		// Stored without a null check. TicketListingHandler iterates this list directly, so it
		// must not be null.
		m_filters =												filters;
	}
}
