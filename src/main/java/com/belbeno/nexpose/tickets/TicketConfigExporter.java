/*
 * Writes one ticket as an XML-like text block: the ticket's id, state, summary and priority as
 * attributes, then its assignee, its device, each vulnerability and each history action as child
 * elements. The state codes, summary, address, vulnerability names, user logins and comments go
 * through writeEscaped, and the numeric values are written as they are. The public Writer overload
 * wraps its target and hands off to the BufferedFormattedWriter overload, which writes everything
 * and flushes once at the end.
 */
package com.belbeno.nexpose.tickets;

import com.belbeno.content.service.ContentServiceRegistryFactory;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.nsc.ticket.Ticket;
import com.belbeno.nex.nsc.ticket.TicketAction;
import com.belbeno.nex.nsc.vulnerability.IdentifiableVulnerability;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.plugin.VulnerabilityManager;

import java.io.IOException;
import java.io.Writer;

public class TicketConfigExporter
{
	private VulnerabilityManager m_vulnMgr;
	
	public TicketConfigExporter()
	{
		// The vulnerability manager is fetched once from the content-service registry and reused
		// on every export to turn vulnerability ids into readable names.
		m_vulnMgr= ContentServiceRegistryFactory.get(IContentServiceRegistry.class).getVulnerabilityManager();
	}
	
	public void export(Ticket ticket, Writer fw) throws IOException
	{
		// A new BufferedFormattedWriter wraps fw on each call, and the flush at the end of the
		// other overload pushes the text through to fw.
		export(ticket, new BufferedFormattedWriter(fw));
	}
	
	public void export(Ticket ticket, BufferedFormattedWriter fw) throws IOException
	{
		fw.write("<Ticket ");
		fw.write("id=\"");
		// A ticket that has no id yet is written as id 0, and a null assignee below gets the same
		// 0.
		fw.write(ticket.getTicketID()==null?"0":ticket.getTicketID().toString());
		fw.write("\" ");
		fw.write("state=\"");
		fw.writeEscaped(ticket.getTicketState().getCode());
		fw.write("\" ");
		fw.write("summary=\"");
		fw.writeEscaped(ticket.getTicketName());
		fw.write("\" ");
		fw.write("priority=\"");
		fw.write(Integer.toString(ticket.getPriority()));
		fw.write("\">\n");
		fw.write("<Assignees>\n");
		fw.write("<assignee id=\"");
		fw.write(ticket.getAssigneeID()==null?"0":ticket.getAssigneeID().toString());
		fw.write("\"/>");
		fw.write("</Assignees>\n");
		fw.write("<Devices>\n");
		fw.write("<device id=\"");
		// No null fallback here, so the ticket must already have an asset id.
		fw.write(ticket.getAssetID().toString());
		fw.write("\">");
		fw.writeEscaped(ticket.getAssetAddress());
		fw.write("</device>\n");
		fw.write("</Devices>\n");
		fw.write("<Vulnerabilities>\n");
		for (IdentifiableVulnerability vuln : ticket.getVulnerabilities()) {
			fw.write("<vulnerability id=\"");
			fw.writeEscaped(vuln.getVulnerabilityID().toString());
			fw.write("\">\n");
			// If the manager knows the vulnerability, its name becomes the element text; otherwise
			// the raw id from getNexVulnerabilityID is written.
			Vulnerability v = m_vulnMgr.getVulnerability(vuln.getNexVulnerabilityID());
			if (v != null) {
				fw.writeEscaped(v.getName());
			}
			else {
				fw.writeEscaped(vuln.getNexVulnerabilityID().getID());
			}
			fw.write("</vulnerability>\n");
		}
		fw.write("</Vulnerabilities>\n");
		fw.write("<History>\n");
		for (TicketAction action : ticket.getTicketActions()) {
			fw.write("<action state=\"");
			fw.writeEscaped(action.getState().getCode());
			fw.write("\" userid=\"");
			fw.writeEscaped(action.getUserLogin());
			fw.write("\" date=\"");
			// The action time is written as the raw long from getActionTime, not as a formatted
			// date, and a null comment leaves the element body empty.
			fw.write(Long.toString(action.getActionTime()));
			fw.write("\">");
			String comment = action.getComment();
			if (comment != null) {
				fw.writeEscaped(comment);
			}
			fw.write("</action>\n");
		}
		fw.write("</History>\n");
		fw.write("</Ticket>\n");
		fw.flush();
	}
}
