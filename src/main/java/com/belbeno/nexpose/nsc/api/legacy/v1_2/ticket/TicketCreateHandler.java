/*
 * Handles a ticket create request. The assembler turns the request data into a core Ticket, and
 * the ticket service creates or updates it depending on whether the Ticket reports itself as new.
 * The response returns the resulting ticket ID together with the request's sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nex.nsc.ticket.Ticket;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.tickets.TicketService;
import com.belbeno.nexpose.vuln.VulnerabilityService;
import com.belbeno.nexpose.vuln.VulnerabilityServiceException;

import java.io.IOException;

import javax.servlet.http.HttpSession;

public class TicketCreateHandler extends Handler<TicketCreateRequest, TicketCreateResponse>
{
	public TicketCreateHandler()
	{
		super(TicketCreateRequest.class, TicketCreateResponse.class);
	}

	@Override
	public TicketCreateResponse handle(TicketCreateRequest req, HttpSession session) throws IOException, VulnerabilityServiceException
	{
		TicketCreateData ticketCreateData = req.getTicketCreateData();
		Ticket ticketConfig =  getTicketAssembler().getTicketConfig(ticketCreateData);

		TicketService ticketService = NexsharedAvoidUsingMeBeanProvider.getTicketService();
		// The choice rests on Ticket.isNew; getTicketConfig sets no ticket ID on the Ticket it
		// builds.
		com.belbeno.nex.nsc.ticket.TicketID ticketID = ticketConfig.isNew() ? ticketService.createTicket(ticketConfig) : ticketService.updateTicket(ticketConfig);

		// The core ID is cast to Long and unboxed, so the service must return an ID that holds a
		// Long.
		return new TicketCreateResponse(req.getSyncID(), ((Long) ticketID.getID()).longValue());
	}

	/**
	 * Builds a fresh assembler for each call, with the vulnerability service and request-user
	 * provider that getTicketConfig needs.
	 */
	protected TicketAssembler getTicketAssembler()
	{
		VulnerabilityService vulnerabilityService = NexsharedAvoidUsingMeBeanProvider.getVulnerabilityService();
		return new TicketAssembler(vulnerabilityService, NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider());
	}
}
