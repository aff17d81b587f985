/*
 * Deletes each requested ticket through the ticket service, with one call per ID in request order,
 * and replies with an empty response that echoes the sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.tickets.TicketService;

import java.util.List;

import javax.servlet.http.HttpSession;

public class TicketDeleteRequestHandler extends Handler<TicketDeleteRequest, TicketDeleteResponse>
{
    public TicketDeleteRequestHandler()
    {
        super(TicketDeleteRequest.class, TicketDeleteResponse.class);
    }

    @Override
    public TicketDeleteResponse handle(TicketDeleteRequest ticketDeleteRequest, HttpSession session)
    {
		List<TicketID> ticketIDList = ticketDeleteRequest.getTicketIDs();
		TicketService ticketService = NexsharedAvoidUsingMeBeanProvider.getTicketService();
		for(TicketID ticketID : ticketIDList) {
			// Converts the API TicketID to the core TicketID by passing its raw ID.
			ticketService.removeTicket(new com.belbeno.nex.nsc.ticket.TicketID(ticketID.getID()));
		}
		return new TicketDeleteResponse(ticketDeleteRequest.getSyncID());
    }
}
