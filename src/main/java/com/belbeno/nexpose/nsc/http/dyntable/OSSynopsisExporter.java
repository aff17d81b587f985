/*
 * Streams a seven-column DynTable summarising operating systems; unlike the node exporters, it
 * takes no asset ID. export fetches the summaries from the operating system service and regroups
 * them by operating system ID via OSDetailsDTO.getMapByOperatingSystemID. It then writes one row
 * per resulting DTO and closes and flushes the table at the end.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.google.common.base.Joiner;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.nsc.asset.os.OperatingSystemSummary;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.controller.dto.scan.OSDetailsDTO;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public class OSSynopsisExporter {

    public void export(BufferedFormattedWriter writer, String tableName) throws IOException {
        writer.write("<DynTable>");
        writer.write("<MetaData cols=\"7\" id=\"");
        writer.writeEscaped(tableName);
        writer.write("\">");
        writer.write("<Column name=\"OS ID\" type=\"istring\" hidden=\"true\"/>");
        writer.write("<Column name=\"OS IDs\" type=\"istring\" hidden=\"true\"/>");
        writer.write("<Column name=\"Operating System\" type=\"istring\"/>");
        writer.write("<Column name=\"Product\" type=\"istring\"/>");
        writer.write("<Column name=\"Vendor\" type=\"istring\"/>");
        writer.write("<Column name=\"Architecture\" type=\"istring\"/>");
        writer.write("<Column name=\"Instances\" type=\"number\"/>");
        writer.write("</MetaData>");
        writer.write("<Data>");


        Collection<OperatingSystemSummary> rawOSSynopsis = NexsharedAvoidUsingMeBeanProvider.getOperatingSystemService().getOSDetails();

        // Only the map's values are used, so rows come out in that map's iteration order.
        Collection<OSDetailsDTO> osSynopsis = OSDetailsDTO.getMapByOperatingSystemID(rawOSSynopsis).values();
        for (OSDetailsDTO os : osSynopsis) {
            writer.write("<tr><td>");
            writer.write(Long.toString(os.getID().getID()));
            writer.write("</td><td>");
            // The hidden OS IDs cell joins the ID set with commas, so IDs 3 and 7 become "3,7";
            // Guava's Joiner throws NullPointerException on a null element.
            Set<?> ids = os.getIDs();
            writer.write(Joiner.on(",").join(ids));
            writer.write("</td><td>");
            writer.writeEscaped(os.getOsDescription());
            writer.write("</td><td>");
            writer.writeEscaped(os.getOs());
            writer.write("</td><td>");
            // Vendor alone is null-checked and left empty when absent; description, OS and
            // architecture are escaped directly.
            if (os.getVendor() != null) {
                writer.writeEscaped(os.getVendor());
            }
            writer.write("</td><td>");
            writer.writeEscaped(os.getArchitecture());
            writer.write("</td><td>");
            // Instances fills the seventh cell, matching the number-typed last column.
            writer.write(Integer.toString(os.getInstances()));
            writer.write("</td></tr>");
        }

        writer.write("</Data>");
        writer.write("</DynTable>");
        writer.flush();
    }
}
