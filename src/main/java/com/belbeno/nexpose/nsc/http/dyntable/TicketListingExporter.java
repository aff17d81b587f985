/*
 * Writes a tickets table as DynTable XML to a buffered writer. It starts with a MetaData block
 * that declares seven columns under the caller's context id. It then writes one row per ticket
 * from the repository, chosen by export as either all tickets or only OPENED ones.
 * handleTicketListing writes each row's cells in column order. getStateString turns each ticket
 * state into localized text, using the locale fixed at construction.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.nsc.ticket.Ticket;
import com.belbeno.nex.nsc.ticket.TicketRepository;
import com.belbeno.nex.nsc.ticket.TicketState;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

public class TicketListingExporter
{
    /**
     * Both collaborators are looked up from the bean provider once, when the instance is created,
     * and the exporter keeps those instances for every later export.
     */
    private TicketRepository m_ticketRepository = NexsharedAvoidUsingMeBeanProvider.getTicketRepository();
    private MessageSource m_messageSource = NexsharedAvoidUsingMeBeanProvider.getMessageSource();
    /**
     * Used only by getStateString as the locale for every message lookup; the constructor does not
     * check it for null.
     */
    private Locale m_locale;

    public TicketListingExporter(Locale locale)
    {
        m_locale = locale;
    }

    public void export(BufferedFormattedWriter w, String context, boolean includeAll)
            throws IOException
    {
        w.write("<DynTable>");

        // Tell the client the model info, basically column metadata, the id for the bean, and the number of columns for centering (column span)
        w.write("<MetaData cols=\"7\" id=\"");
        // The context id is escaped because it is placed inside the quoted id attribute; cols must
        // equal the seven Column elements below and the seven cells in each row.
        w.writeEscaped(context);
        w.write("\">");

        // Column definitions
        w.write("<Column name=\"Ticket ID\" type=\"number\" hidden=\"true\"/>");
        // Column order here must match the cell order in handleTicketListing, and hidden columns
        // still receive a cell in every row.
        w.write("<Column name=\"Device ID\" type=\"number\" hidden=\"true\"/>");
        w.write("<Column name=\"Opened\" type=\"date\"/>");
        w.write("<Column name=\"Ticket Name\" type=\"istring\" decorator=\"decorateTicketLink\"/>");
        w.write("<Column name=\"Device\" type=\"istring\" decorator=\"decorateDeviceLink\"/>");
        w.write("<Column name=\"Status\" type=\"string\"/>");
        w.write("<Column name=\"Priority\" type=\"number\" decorator=\"decorateTicketPriority\"/>");
        w.write("</MetaData>");
        w.write("<Data>");

        List<Ticket> tickets;
        // When includeAll is false only tickets in the OPENED state are listed, so assigned,
        // commented, fixed or closed tickets are left out.
        if (includeAll)
            tickets = m_ticketRepository.getTickets();
        else
            tickets = m_ticketRepository.getTickets(TicketState.OPENED);

        for (Ticket ticket : tickets)
            handleTicketListing(w, ticket);

        w.write("</Data>");
        w.write("</DynTable>");
        w.flush();
    }

    private void handleTicketListing(BufferedFormattedWriter w, Ticket ticket) throws IOException
    {
        String assetAddress = ticket.getAssetAddress();
        w.write("<tr>");
        w.write("<td>");
        // getID returns an untyped value cast to Long, so an ID held as any other type fails here
        // with ClassCastException.
        w.write(Long.toString((Long) ticket.getTicketID().getID()));
        w.write("</td><td>");
        w.write(Long.toString((Long) ticket.getAssetID().getID()));
        w.write("</td><td>");
        // The open date is written as a raw long for the client's date column type to format.
        w.write(Long.toString(ticket.getOpenDate()));
        w.write("</td><td>");
        // Free-text cells such as the ticket name and asset address are escaped, while numeric
        // cells are written as they are.
        w.writeEscaped( ticket.getTicketName() );
        w.write("</td><td>");
        w.writeEscaped( assetAddress );
        w.write("</td><td>");
        w.write( getStateString( ticket.getTicketState() ) );
        w.write("</td><td>");
        w.write( Integer.toString( ticket.getPriority() ) );
        w.write("</td>");
        w.write("</tr>");
    }

    private String getStateString( TicketState c )
    {
        // Each known state maps to its own message key, with an English default returned when the
        // key has no message for m_locale; OPENED, for example, is shown as "Created ticket". Any
        // other state falls to the unknown key, and a null state throws NullPointerException at
        // the switch.
        switch (c)
        {
            case OPENED:
                     return m_messageSource.getMessage("ticket.status.created", null, "Created ticket", m_locale);
            case ASSIGNED:
                     return m_messageSource.getMessage("ticket.status.assigned", null, "Assigned ticket", m_locale);
            // FALSE_POSITIVE and IGNORE_POLICY are both shown as closed variants, not reproducible
            // and will not be fixed.
            case FALSE_POSITIVE:
                     return m_messageSource.getMessage("ticket.status.closed.not.reproducible", null, "Closed - not reproducible", m_locale);
            case IGNORE_POLICY:
                     return m_messageSource.getMessage("ticket.status.will.not.fix", null, "Closed - will not be fixed", m_locale);
            case COMMENTED:
                     return m_messageSource.getMessage("ticket.status.added.comment", null, "Added comment", m_locale);
            case PARTIAL_FIX:
                     return m_messageSource.getMessage("ticket.status.partial.fix", null, "Applied partial fix", m_locale);
            case FIXED:
                     return m_messageSource.getMessage("ticket.status.fixed", null, "Fixed", m_locale);
            case REJECTED_FIX:
                     return m_messageSource.getMessage("ticket.status.rejected.fix", null, "Rejected fix", m_locale);
            case CLOSED:
                     return m_messageSource.getMessage("ticket.status.closed", null, "Closed", m_locale);
            case PRIORITIZED:
                     return m_messageSource.getMessage("ticket.status.prioritized", null, "Prioritized", m_locale);
           default: return m_messageSource.getMessage("ticket.status.unknown", null, "Unknown", m_locale);
        }
    }
}
