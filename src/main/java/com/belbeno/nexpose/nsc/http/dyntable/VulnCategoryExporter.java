/*
 * Writes a five-column DynTable of the vulnerabilities in one category, identified by its natural
 * id string. export writes the metadata under tableId, asks the vulnerability repository for that
 * category's vulnerabilities, and writes one row each through handleCategorizedVulnerability. The
 * category string is repeated in every row's hidden first column. An IOException in a row is
 * rethrown unchecked and stops the export.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.vuln.VulnerabilitySynopsis;

import java.io.IOException;
import java.util.List;

/**
 * Produces a flat (not flat like a river - flat like a plain, a desert, a vacuum chamber) list of the vulnerabilities in a category
 */
public class VulnCategoryExporter
{
    public void export(BufferedFormattedWriter w, String tableId, String vulnerabilityCategoryNaturalID) throws IOException
    {
        w.write("<DynTable>");

        // Tell the client the model info, basically column metadata, the id for the bean, and the number of columns for centering (column span)
        w.write("<MetaData cols=\"5\" id=\"");
        // cols is five, matching the five Column elements and the five cells written per row.
        w.writeEscaped(tableId);
        w.write("\">");

        // Column definitions
        w.write("<Column name=\"Category\" type=\"istring\" hidden=\"true\"/>");
        // Column order matches the cell order in handleCategorizedVulnerability: category, numeric
        // ID, title, natural vuln ID, severity.
        w.write("<Column name=\"Vuln ID\" type=\"number\" hidden=\"true\"/>");
        w.write("<Column name=\"Title\" type=\"istring\" decorator=\"decorateVulnLink\"/>");
        w.write("<Column name=\"Name\" type=\"istring\"/>");
        w.write("<Column name=\"Severity\" type=\"number\" decorator=\"decorateVulnSeverity\"/>");

        w.write("</MetaData>");
        // A newline follows the Data tag and each row; it sits between rows, not inside cells.
        w.write("<Data>\n");

        // The raw List cast is unchecked, so a non-VulnerabilitySynopsis element fails in the loop
        // with ClassCastException.
        for (VulnerabilitySynopsis vuln : (List<VulnerabilitySynopsis>) (List) NexsharedAvoidUsingMeBeanProvider.getVulnerabilityRepository()
                .getVulnerabilitiesByCategory(vulnerabilityCategoryNaturalID))
            handleCategorizedVulnerability(w, vulnerabilityCategoryNaturalID, vuln);

        w.write("</Data>");
        w.write("</DynTable>");
        w.flush();
    }

    private void handleCategorizedVulnerability(BufferedFormattedWriter writer,
                                                String category,
                                                VulnerabilitySynopsis vuln)
    {
        try
        {
            writer.write("<tr>");
            writer.write("<td>");
            writer.writeEscaped(category);
            writer.write("</td><td>");
            // The numeric vuln ID is cast to Integer and the natural ID below to String, so other
            // ID types throw ClassCastException.
            writer.write(Integer.toString((Integer)vuln.getVulnID().getID()));
            writer.write("</td><td>");
            writer.writeEscaped( vuln.getTitle() );
            writer.write("</td><td>");
            writer.writeEscaped((String) vuln.getNexVulnID().getID());
            writer.write("</td><td>");
            // Severity is written as a plain short for the client decorator to render.
            writer.write(Short.toString(vuln.getSeverity()));
            writer.write("</td>");
            writer.write("</tr>\n");
        }
        catch (IOException e)
        {
            // Unlike the assignee exporter, the IOException is kept as the cause.
            throw new RuntimeException(e);
        }
    }
}
