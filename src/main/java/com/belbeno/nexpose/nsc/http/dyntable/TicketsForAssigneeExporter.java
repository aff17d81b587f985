/*
 * Writes a six-column DynTable of the tickets assigned to one user id. export writes the metadata
 * under the context id, fetches the assignee's tickets from the ticket service, and writes one row
 * per ticket through handleTicketsForAssignee before closing the tags and flushing. IDs are
 * written through toString, and the status cell holds the state's raw code rather than localized
 * text.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.ticket.Ticket;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;
import java.util.List;

/**
 * Renders ticket table listing which can be inserted into a page...
 */
public class TicketsForAssigneeExporter
{
    public void export(BufferedFormattedWriter w, String context, int userID)
            throws IOException
    {
        w.write("<DynTable>");

        // Tell the client the model info, basically column metadata, the id for the bean, and the number of columns for centering (column span)
        w.write("<MetaData cols=\"6\" id=\"");
        // Six columns are declared, and Device ID comes after Ticket Name here, matching the cell
        // order in handleTicketsForAssignee.
        w.writeEscaped(context);
        w.write("\">");

        // Column definitions
        w.write("<Column name=\"Ticket ID\" type=\"number\" hidden=\"true\"/>");
        w.write("<Column name=\"Opened\" type=\"date\"/>");
        w.write("<Column name=\"Ticket Name\" type=\"istring\" decorator=\"decorateTicketLink\"/>");
        w.write("<Column name=\"Device ID\" type=\"number\" hidden=\"true\"/>");
        w.write("<Column name=\"Device\" type=\"istring\" decorator=\"decorateDeviceAddressLink\"/>");
        w.write("<Column name=\"Status\" type=\"string\"/>");
        w.write("</MetaData>");
        w.write("<Data>");

        // The raw List cast converts the service result to List<Ticket> without a check, so an
        // element that is not a Ticket fails in the loop with ClassCastException.
        List<Ticket> tickets = (List<Ticket>) (List) NexsharedAvoidUsingMeBeanProvider.getTicketService().getTicketsForAssignee(new UserID(userID));


        for (Ticket ticket : tickets)
            handleTicketsForAssignee(w, ticket);

        w.write("</Data>");
        w.write("</DynTable>");
        w.flush();
    }

    /**
     * Any IOException is rethrown unchecked with only its text as the message, so the original
     * exception is not attached as the cause.
     */
    public void handleTicketsForAssignee(BufferedFormattedWriter w, Ticket ticket)
    {
        try
        {
            w.write("<tr>");
            w.write("<td>");
            w.write(ticket.getTicketID().toString());
            w.write("</td><td>");
            w.write(Long.toString(ticket.getOpenDate()));
            w.write("</td><td>");
            w.writeEscaped( ticket.getTicketName() );
            w.write("</td><td>");
            w.write( ticket.getAssetID().toString() );
            w.write("</td><td>");
            w.writeEscaped( ticket.getAssetAddress() );
            w.write("</td><td>");
            // The status is the state's code string, written without escaping or localization.
            w.write( ticket.getTicketState().getCode() );
            w.write("</td>");
            w.write("</tr>");
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

}
