/*
 * Writes a one-column DynTable of the database names the asset service reports for a given asset
 * ID, one row per database, then flushes the writer.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.model.asset.Database;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;

/**
 * Exports database asset information for a specific device to a dynamic table.
 */
public class DeviceDatabasesExporter
{
    /**
     * Taken from the shared bean provider when the exporter is constructed.
     */
    private AssetService m_assetService;

    public DeviceDatabasesExporter()
    {
        m_assetService = NexsharedAvoidUsingMeBeanProvider.getAssetService();
    }

    public void export(BufferedFormattedWriter formattedWriter, String id, long assetID)
        throws IOException
    {
        formattedWriter.write("<DynTable>");
        formattedWriter.write("<MetaData cols=\"1\" id=\"");
        formattedWriter.writeEscaped(id);
        formattedWriter.write("\">");
        formattedWriter.write("<Column name=\"Database Name\" type=\"istring\"/>");
        formattedWriter.write("</MetaData>");
        formattedWriter.write("<Data>");

        for (Database database : m_assetService.getAssetDatabases(new AssetID(assetID))) {
            handleDeviceDatabase(formattedWriter, database);
        }

        formattedWriter.write("</Data>");
        formattedWriter.write("</DynTable>");

        formattedWriter.flush();
    }

    /**
     * Wraps write failures in a RuntimeException, so a failure on a row escapes export unchecked
     * rather than as the declared IOException. The closing tags are then not written.
     */
    private void handleDeviceDatabase(BufferedFormattedWriter out, Database database)
    {
        try {
            out.write("<tr><td>");
            out.writeEscaped(database.getName());
            // Each row ends with a newline, unlike the header elements.
            out.write("</td></tr>\n");
        } catch (IOException e) {
            throw new RuntimeException("Failed to write device databases", e);
        }
    }
}
