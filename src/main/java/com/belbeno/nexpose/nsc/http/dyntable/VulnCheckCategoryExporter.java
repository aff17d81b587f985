/*
 * Writes a DynTable XML fragment that lists the vulnerability checks of one category, one row per
 * check whose vulnerability can be loaded. The single export method writes the column metadata,
 * then walks the category's check IDs through the check manager, resolves each check's
 * vulnerability through the vulnerability manager, and finally closes the tags and flushes the
 * writer.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.framework.plugin.vulnck.VulnerabilityCheck;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManager;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.plugin.VulnerabilityManager;

import java.io.IOException;
import java.util.Iterator;

public class VulnCheckCategoryExporter {

    /**
     * The table id is escaped into the MetaData id attribute, and the category string goes
     * unchanged to the check manager to choose which check IDs are listed.
     */
    public void export(BufferedFormattedWriter bw, String tableId, String vulnCategory)
            throws IOException {

        bw.write("<DynTable>");
        // The cols value of 6 must match the six Column elements below and the six td cells
        // written for each row, or the table columns will not line up.
        bw.write("<MetaData cols=\"6\" id=\"");
        bw.writeEscaped(tableId);
        bw.write("\">");
        bw.write("<Column name=\"Vuln Check ID\" type=\"istring\" hidden=\"true\"/>");
        bw.write("<Column name=\"Vuln ID\" type=\"istring\" hidden=\"true\"/>");
        bw.write("<Column name=\"Vulnerability\" type=\"istring\" decorator=\"decorateVulnLink\"/>");
        bw.write("<Column name=\"OS Affected\" type=\"istring\"/>");
        bw.write("<Column name=\"Severity\" type=\"string\"/>");
        bw.write("<Column name=\"Check Type\" type=\"string\"/>");
        bw.write("</MetaData>");
        bw.write("<Data>");
        IContentServiceRegistry registry = NexsharedAvoidUsingMeBeanProvider
                .getContentServiceRegistry();
        VulnerabilityManager vm = registry.getVulnerabilityManager();
        VulnerabilityCheckManager vcm = registry.getVulnerabilityCheckManager();
        // The content service registry supplies both managers, and the iterator yields only the
        // check IDs that the check manager returns for this category.
        Iterator<VulnerabilityCheckID> vulnerabilityCheckIDs = vcm.getVulnerabilityCheckIDs(vulnCategory);
        while (vulnerabilityCheckIDs.hasNext()) {
            VulnerabilityCheckID id = vulnerabilityCheckIDs.next();

            VulnerabilityCheck vulnerabilityCheck = vcm.getVulnerabilityCheck(id);
            VulnerabilityNaturalID vulnerabilityID = vulnerabilityCheck.getVulnerabilityID();
            Vulnerability vulnerability = vm.getVulnerability(vulnerabilityID);
            // A check whose vulnerability cannot be found is skipped without a row and without
            // logging, so the row count can be smaller than the category's check count.
            if (vulnerability != null) {
                String name = vulnerability.getName();
                int severity = vulnerability.getVulnerabilitySeverity();
                bw.write("\n<tr>");
                bw.write("<td>");
                // Both ID values are cast to String and escaped, so they fill the two hidden text
                // columns.
                bw.writeEscaped((String) id.getID());
                bw.write("</td><td>");
                bw.writeEscaped((String) vulnerabilityID.getID());
                bw.write("</td><td>");
                bw.writeEscaped(name);
                bw.write("</td><td>");
                // The OS Affected cell is the fixed text "All" for every row.
                bw.write("All");
                bw.write("</td><td>");
                bw.write(severity);
                bw.write("</td><td>");
                // The Check Type column holds a label derived from the check's isSafe flag rather
                // than a category or type name.
                bw.write(vulnerabilityCheck.isSafe() ? "Safe Check" : "Unsafe Exploit");
                bw.write("</td>");
                bw.write("</tr>");
            }
        }

        bw.write("</Data>");
        bw.write("</DynTable>");
        // Flushing comes after the closing tags, so the buffered writer sends out the whole table
        // in one piece.
        bw.flush();
    }

}
