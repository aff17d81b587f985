package com.belbeno.nex.nsc.ticket;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The ID of a remediation ticket.
 */
public class TicketID extends TypeSafeLongID
{
	public TicketID(Long id)
	{
		super(id);
	}
}
