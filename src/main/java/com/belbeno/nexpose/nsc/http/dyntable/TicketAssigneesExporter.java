/*
 * Writes a four-column DynTable of the users assigned to tickets on one asset, with one row per
 * assignee the ticket service returns, then flushes. Each row holds the user ID, login name, full
 * name and email in column order.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;

/**
 * Exports the ticket assignees of an asset
 *
 * @apiviz.exclude
 */
public class TicketAssigneesExporter
{

    /**
     * the export method for a given asset ID
     */
    public void export(final BufferedFormattedWriter bufferedFormattedWriter,
                       final String tableName,
                       final long assetId)
        throws IOException
    {
        // cols must stay 4, matching the four Column elements and the four cells handleNexposeUser
        // writes per row.
        bufferedFormattedWriter.write("<DynTable>");
        bufferedFormattedWriter.write("<MetaData cols=\"4\" id=\"");
        bufferedFormattedWriter.writeEscaped(tableName);
        bufferedFormattedWriter.write("\">");
        bufferedFormattedWriter.write("<Column name=\"User ID\" type=\"number\" hidden=\"true\"/>");
        bufferedFormattedWriter.write("<Column name=\"User Name\" type=\"istring\"/>");
        bufferedFormattedWriter.write("<Column name=\"Full Name\" type=\"istring\"/>");
        bufferedFormattedWriter.write("<Column name=\"Email\" type=\"istring\"/>");
        bufferedFormattedWriter.write("</MetaData>");
        bufferedFormattedWriter.write("<Data>");

        // The raw long asset ID is wrapped in an AssetID for the lookup; an asset with no
        // assignees produces an empty Data element.
        for(com.belbeno.nex.system.user.AppUser appUser : NexsharedAvoidUsingMeBeanProvider.getTicketService().getTicketsAssignees(new AssetID(assetId)))
        {
                handleNexposeUser(bufferedFormattedWriter, appUser);
        }
        bufferedFormattedWriter.write("</Data>");
        bufferedFormattedWriter.write("</DynTable>");

        // End export method
        bufferedFormattedWriter.flush();
    }

    /**
     * handle the AppUser data for the current ID
     */
    private void handleNexposeUser(
        final BufferedFormattedWriter bufferedFormattedWriter,
        final AppUser userConfig)
        throws IOException
    {
        try
        {
            // IOException from these writes is not caught, so it propagates unchanged through
            // export to the caller as declared.
            bufferedFormattedWriter.write("\n<tr>");
            bufferedFormattedWriter.write("<td>");
            // The ID is written with toString and is not escaped, while the login and full names
            // are escaped.
            bufferedFormattedWriter.write(userConfig.getID().toString());
            bufferedFormattedWriter.write("</td><td>");
            bufferedFormattedWriter.writeEscaped(userConfig.getLoginName());
            bufferedFormattedWriter.write("</td><td>");
            bufferedFormattedWriter.writeEscaped(userConfig.getFullName());
            bufferedFormattedWriter.write("</td><td>");
            // A missing email leaves the cell empty, so every row keeps four cells.
            if(userConfig.getEmail() != null)
            {
                bufferedFormattedWriter.writeEscaped(userConfig.getEmail());
            }
            bufferedFormattedWriter.write("</td>");
            bufferedFormattedWriter.write("</tr>");
        }
        catch(RuntimeException re)
        {
            throw re;
        }
    }
}
