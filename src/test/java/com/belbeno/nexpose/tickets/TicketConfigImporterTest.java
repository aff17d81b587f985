package com.belbeno.nexpose.tickets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.nsc.ticket.Ticket;
import com.belbeno.nex.nsc.ticket.TicketAction;
import com.belbeno.nex.nsc.ticket.TicketState;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

/**
 * A ticket posted by the console's ticket page in the form TicketConfigExporter writes, read back into a Ticket.
 */
class TicketConfigImporterTest
{
	private static Ticket importTicket(String xml) throws Exception
	{
		TicketConfigImporter importer = new TicketConfigImporter();
		importer.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return importer.getTicketConfig();
	}

	private static String ticket(String attributes, String history)
	{
		return "<Ticket " + attributes + ">\n"
				+ "<Assignees>\n<assignee id=\"4\"/></Assignees>\n"
				+ "<Devices>\n<device id=\"88\">10.0.0.8</device>\n</Devices>\n"
				+ "<Vulnerabilities>\n<vulnerability id=\"301\">\nSSH weak ciphers</vulnerability>\n"
				+ "<vulnerability id=\"302\">\n302</vulnerability>\n</Vulnerabilities>\n"
				+ "<History>\n" + history + "</History>\n</Ticket>\n";
	}

	@Test
	void readsTheTicketItsTargetsAndItsHistory() throws Exception
	{
		Ticket ticket = importTicket(ticket("id=\"15\" state=\"A\" summary=\"Patch &amp; reboot\" priority=\"2\"",
				"<action state=\"O\" userid=\"alice\" date=\"1000\">Opened by &lt;scan&gt;</action>\n"
						+ "<action state=\"A\" userid=\"bob\" date=\"2000\"></action>\n"));

		assertFalse(ticket.isNew());
		assertEquals(15L, ticket.getTicketID().getID());
		assertEquals(TicketState.ASSIGNED, ticket.getTicketState());
		assertEquals("Patch & reboot", ticket.getTicketName());
		assertEquals(2, ticket.getPriority());
		assertEquals(4, ticket.getAssigneeID().getID());
		assertEquals(88L, ticket.getAssetID().getID());
		assertEquals(2, ticket.getVulnerabilities().size());
		assertEquals(302, ticket.getVulnerabilities().get(1).getVulnerabilityID().getID());

		List<TicketAction> history = ticket.getTicketActions();
		assertEquals(2, history.size());
		assertEquals("alice", history.get(0).getUserLogin());
		assertEquals(TicketState.OPENED, history.get(0).getState());
		assertEquals(1000L, history.get(0).getActionTime());
		assertEquals("Opened by <scan>", history.get(0).getComment());
		assertEquals("bob", history.get(1).getUserLogin());
		assertEquals(TicketState.ASSIGNED, history.get(1).getState());
		String comment = history.get(1).getComment();
		assertTrue(comment == null || comment.isEmpty(), comment);
	}

	@Test
	void refusesATicketOrActionMissingARequiredValue()
	{
		String action = "<action state=\"O\" userid=\"alice\" date=\"1000\">x</action>\n";
		assertThrows(SAXParseException.class, () -> importTicket(ticket("state=\"O\" summary=\"s\"", action)));
		assertThrows(SAXParseException.class, () -> importTicket(ticket("id=\"1\" summary=\"s\"", action)));
		assertThrows(SAXParseException.class, () -> importTicket(ticket("id=\"1\" state=\"O\" summary=\"   \"", action)));
		assertThrows(SAXParseException.class, () -> importTicket(ticket("id=\"1\" state=\"O\" summary=\"s\"",
				"<action state=\"O\" date=\"1000\">x</action>\n")));
		assertThrows(SAXParseException.class, () -> importTicket(ticket("id=\"1\" state=\"O\" summary=\"s\"",
				"<action userid=\"alice\" date=\"1000\">x</action>\n")));
		assertThrows(SAXParseException.class, () -> importTicket(ticket("id=\"1\" state=\"O\" summary=\"s\"",
				"<action state=\"O\" userid=\"alice\">x</action>\n")));
	}
}
