/*
 * Looks up full details for the requested tickets. API IDs are converted to core IDs, the ticket
 * service loads the tickets with their details, and the assembler turns them into TicketInfo
 * entries on a response that keeps the request's sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nex.nsc.ticket.Ticket;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.tickets.TicketService;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.xml.datatype.DatatypeConfigurationException;

public class TicketDetailsHandler extends Handler<TicketDetailsRequest, TicketDetailsResponse>
{
	public TicketDetailsHandler()
	{
		super(TicketDetailsRequest.class, TicketDetailsResponse.class);
	}

	@Override
	public TicketDetailsResponse handle(TicketDetailsRequest request, HttpSession session) throws DatatypeConfigurationException
	{
		// Each API ID goes through Long.valueOf before being wrapped in a core TicketID.
		List<com.belbeno.nex.nsc.ticket.TicketID> ticketIDList = new ArrayList<com.belbeno.nex.nsc.ticket.TicketID>();
		for(TicketID ticketID : request.getTickets()) {
			ticketIDList.add(new com.belbeno.nex.nsc.ticket.TicketID(Long.valueOf(ticketID.getID())));
		}

		TicketService ticketService = NexsharedAvoidUsingMeBeanProvider.getTicketService();
		List<Ticket> ticketConfigList = ticketService.getTicketsWithDetails(ticketIDList);
		TicketDetailsResponse response = new TicketDetailsResponse(request.getSyncID());
		response.setTicketInfos(getTicketAssembler().getTicketInfoList(ticketConfigList));
		return response;
	}

	protected TicketAssembler getTicketAssembler()
	{
		// The no-arg assembler is enough here because getTicketInfoList and the methods it calls
		// never read the assembler's service fields.
		return new TicketAssembler();
	}
}
