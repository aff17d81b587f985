/*
 * Writes a two-column DynTable pairing each vulnerability category id with its vulnerability
 * count, all taken in one call to the vulnerability service. Each map entry becomes one row, in
 * whatever order the map's entry set iterates.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.model.vulnerability.VulnerabilityCategoryNaturalID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;
import java.util.Map;

/**
 * Produces a simple enumeration of vulnerability categories and their counts
 */
public class VulnCategorySynopsisExporter
{
    /**
     * The service is looked up once, when the instance is created, and reused for every export.
     */
    private VulnerabilityService m_vulnService = NexsharedAvoidUsingMeBeanProvider.getNexVulnerabilityService();

    public void export(BufferedFormattedWriter writer, String context) throws IOException
    {
        writer.write("<DynTable>");

        // Tell the client the model info, basically column metadata, the id for the bean, and the number of columns for centering (column span)
        writer.write("<MetaData cols=\"2\" id=\"");
        // The context is escaped for the quoted id attribute, and cols is two, matching the two
        // Column elements and the two cells per row.
        writer.writeEscaped(context);
        writer.write("\">");

        // Column definitions
        writer.write("<Column name=\"Category\" type=\"istring\"/>");
        writer.write("<Column name=\"Vulnerabilities\" type=\"number\"/>");
        writer.write("</MetaData>");
        writer.write("<Data>\n");

        // The raw Map cast is unchecked, so wrongly typed keys or values fail only when used
        // inside the loop.
        Map<VulnerabilityCategoryNaturalID, Integer> categoryCountMap =
                (Map<VulnerabilityCategoryNaturalID, Integer>) (Map) m_vulnService.getCategoryVulnerabilityCounts();
        for (Map.Entry<VulnerabilityCategoryNaturalID, Integer> entry : categoryCountMap.entrySet())
        {
            writer.write("<tr>");
            writer.write("<td>");
            // The category id is cast to String and escaped, since it is free text placed in a
            // cell.
            writer.writeEscaped((String) entry.getKey().getID());
            writer.write("</td><td>");
            // The count is unboxed for Integer.toString, so a null count throws
            // NullPointerException and ends the table unfinished.
            writer.write(Integer.toString( entry.getValue() ));
            writer.write("</td>");
            writer.write("</tr>\n");
        }

        writer.write("</Data>");
        writer.write("</DynTable>");
        writer.flush();
    }
}
