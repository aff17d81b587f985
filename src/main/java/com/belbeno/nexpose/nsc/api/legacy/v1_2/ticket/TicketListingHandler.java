/*
 * Answers a ticket listing request by turning each request filter into one condition on a shared
 * FilterAttributeCriteria, then testing every ticket from the ticket service against it. Each
 * match becomes a TicketSummary in the response, which carries the request's sync ID. A request
 * with no filters lists all tickets.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nex.nsc.ticket.Ticket;
import com.belbeno.nexpose.datastore.filter.FilterAttributeConditionFactory;
import com.belbeno.nexpose.datastore.filter.FilterAttributeCriteria;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.tickets.TicketPriorityType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpSession;

public class TicketListingHandler extends Handler<TicketListingRequest, TicketListingResponse> {

	public TicketListingHandler() {
		super(TicketListingRequest.class, TicketListingResponse.class);
	}
	
	@Override
	public TicketListingResponse handle(TicketListingRequest request, HttpSession session) throws IOException {
		List<TicketSummary> ticketSummaries = new ArrayList<TicketSummary>();

		List<Filter> filters =								request.getFilters();
		FilterAttributeCriteria filterAttributeCriteria = 	new FilterAttributeCriteria();
		
		// The filter type supplies the attribute name, condition type and match type; the filter
		// supplies only the value to compare.
		for(Filter filter : filters){
			FilterType type = 								filter.getType();
			filterAttributeCriteria.addCondition(
					FilterAttributeConditionFactory.createFilterAttributeCondition(
													type.getName(), 
													filter.getValue(), 
													type.getFilterConditionType(), 
													type.getMatchType()));
		}
		
		// The raw double cast only changes the list's static element type; no element is
		// converted.
		for (Ticket ticket : (List<Ticket>) (List) NexsharedAvoidUsingMeBeanProvider.getTicketService().getTicketSummaries()) {
			if (filterAttributeCriteria.getSize() == 0 || matches(filterAttributeCriteria, ticket)) {
				// A null assignee becomes "none", the same text matches() uses for "assigned". The
				// TicketSummary setters throw IllegalArgumentException on a non-positive ID or
				// device ID or an empty creator, which ends the whole listing.
				TicketSummary summary = new TicketSummary(
					ticket.getTicketID().getID(), 
					ticket.getTicketName(), 
					(ticket.getAssignee() == null ? "none" : ticket.getAssignee()),
					TicketPriority.getTicketPriority(ticket.getPriority()), 
					TicketState.getTicketState(ticket.getTicketState().getCode()), 
					ticket.getAssetID().getID(), 
					ticket.getCreator(), 
					new Date(ticket.getOpenDate()));

				ticketSummaries.add(summary);
			}
		}

		return new TicketListingResponse(request.getSyncID(), ticketSummaries);
	}

	private boolean matches(FilterAttributeCriteria criteria, Ticket t) {
		// The non-short-circuit & runs every match call even after one fails. The four date keys
		// all get the same open date; the condition stored under each key decides the comparison.
		return criteria.match("name", 					t.getTicketName())
						&	criteria.match("id",        t.getTicketID().getID())
						&	criteria.match("state",     t.getTicketState().getCode())
						&	criteria.match("author",    t.getCreator())
						&	criteria.match("priority",  TicketPriorityType.getTicketPriority(t.getPriority()).getDescription())
						&	criteria.match("created-before",      						t.getOpenDate())
						&	criteria.match("created-after",      						t.getOpenDate())
						&	criteria.match("created-on-or-before",      				t.getOpenDate())
						&	criteria.match("created-on-or-after",      					t.getOpenDate())
						&	criteria.match("device-id",        	t.getAssetID().getID())
						&	criteria.match("assigned",        	t.getAssignee() == null ? "none" : t.getAssignee());
	}
}
