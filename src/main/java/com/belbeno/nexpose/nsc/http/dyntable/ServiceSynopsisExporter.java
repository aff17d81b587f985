/*
 * Writes a three-column DynTable that lists each service from the asset service with its instance
 * count, one row per map entry, then flushes. A helper writes each row's numeric ID, escaped
 * protocol name and count in column order.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.nsc.asset.service.IdentifiableService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;
import java.util.Map;

/**
 * Export the service synopsis information.
 */
public class ServiceSynopsisExporter
{
    public void export(BufferedFormattedWriter writer, String tableName)
        throws IOException
    {
        writer.write("<DynTable>");
        writer.write("<MetaData cols=\"3\" id=\"");
        writer.writeEscaped(tableName);
        writer.write("\">");
        writer.write("<Column name=\"Service ID\" type=\"number\" hidden=\"true\"/>");
        writer.write("<Column name=\"Protocol Name\" type=\"istring\"/>");
        writer.write("<Column name=\"Instances\" type=\"number\"/>");
        writer.write("</MetaData>");
        writer.write("<Data>");

        for(Map.Entry<IdentifiableService, Integer> entry : NexsharedAvoidUsingMeBeanProvider.getAssetService().getAssetServices().entrySet())
        {
            // The key's inner ID is cast to Long, so it must hold a Long value; the Integer count
            // is unboxed to int for the helper.
            handleServiceSynopsis(writer,
                (Long)entry.getKey().getID().getID(),
                entry.getKey().getName(),
                entry.getValue());
        }

        writer.write("</Data>");
        writer.write("</DynTable>");
        writer.flush();
    }

    private void handleServiceSynopsis(final BufferedFormattedWriter writer,
                                       final long serviceID,
                                       final String protocol,
                                       final int instances)
    {
        try
        {
            writer.write("<tr><td>");
            writer.write(Long.toString(serviceID));
            writer.write("</td><td>");
            // A null protocol name leaves an empty cell instead of failing, which keeps the row at
            // three cells.
            if(protocol != null)
            {
                writer.writeEscaped(protocol);
            }
            writer.write("</td><td>");
            writer.write(Integer.toString(instances));
            writer.write("</td></tr>");
        }
        catch(IOException e)
        {
            // The helper declares no checked exceptions, so a write failure surfaces as a
            // RuntimeException carrying this message.
            throw new RuntimeException("Failed to write service synopsis", e);
        }
    }
}
