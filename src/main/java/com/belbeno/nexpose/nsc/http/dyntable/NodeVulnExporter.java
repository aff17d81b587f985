/*
 * Streams a five-column DynTable of the vulnerability results for one asset. It writes the column
 * metadata, then one row per VulnerabilitySynopsis through handleVulnerabilitySynopsis, before
 * closing the table and flushing.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.vuln.VulnerabilityServiceException;
import com.belbeno.nexpose.vuln.VulnerabilitySynopsis;

import java.io.IOException;
import java.util.List;

@Deprecated
public class NodeVulnExporter {

    public void export(BufferedFormattedWriter writer, String contextName, long assetID) throws IOException, VulnerabilityServiceException {
        writer.write("<DynTable>");
        writer.write("<MetaData cols=\"5\" id=\"");
        writer.writeEscaped(contextName);
        writer.write("\">");
        writer.write("<Column name=\"Vuln ID\" type=\"number\" hidden=\"true\"/>");
        writer.write("<Column name=\"Vulnerability\" type=\"istring\" decorator=\"decorateVulnLink\"/>");
        writer.write("<Column name=\"Severity\" type=\"number\"/>");
        writer.write("<Column name=\"Instances\" type=\"number\"/>");
        writer.write("<Column name=\"Risk\" type=\"number\" hidden=\"true\"/>");
        writer.write("</MetaData>");
        writer.write("<Data>");

        // The service result is cast to a list of VulnerabilitySynopsis; an element of another
        // type would fail with ClassCastException when the loop reads it.
        List<VulnerabilitySynopsis> list = (List<VulnerabilitySynopsis>) NexsharedAvoidUsingMeBeanProvider.getVulnerabilityService().getVulnerabilityResults(new NodeID(assetID));

        for (VulnerabilitySynopsis item : list) {
            this.handleVulnerabilitySynopsis(writer, item);
        }

        writer.write("</Data>");
        writer.write("</DynTable>");
        writer.flush();
    }

    /**
     * Unlike the other row writers here, this one lets IOException propagate to export's caller
     * unchanged. Each row starts on a new line, and its cells follow the Column order, ending with
     * the hidden Risk column.
     */
    private void handleVulnerabilitySynopsis(BufferedFormattedWriter writer, VulnerabilitySynopsis syn) throws IOException {
        writer.write("\n<tr>");
        writer.write("<td>");
        writer.write(syn.getVulnID().getID().toString());
        writer.write("</td><td>");
        writer.writeEscaped(syn.getTitle());
        writer.write("</td><td>");
        writer.write(Short.toString(syn.getSeverity()));
        writer.write("</td><td>");
        writer.write(Integer.toString(syn.getVulnInstanceCount()));
        writer.write("</td><td>");
        // Float.toString gives a plain decimal such as "12.5" for 12.5f, but switches to exponent
        // form for very large or very small scores.
        writer.write(Float.toString(syn.getRiskScore()));
        writer.write("</td>");
        writer.write("</tr>");
    }
}
