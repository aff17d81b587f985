/*
 * Writes a two-column DynTable that lists each vulnerability check type with the number of checks
 * of that type. The two-argument export wraps the rows in the DynTable and MetaData markup, and
 * the rows themselves come from the three-argument export. exportExcel calls the same row writer
 * without any wrapper.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManager;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;
import java.util.Iterator;

public class VulnCheckCategorySynopsisExporter {

    public void export(BufferedFormattedWriter bw, String tableId)
            throws IOException {

        bw.write("<DynTable>");
        bw.write("<MetaData cols=\"2\" id=\"");
        bw.writeEscaped(tableId);
        bw.write("\">");
        bw.write("<Column name=\"Category\" type=\"istring\"/>");
        // The Checks column is typed as a number, and each row fills it with the decimal count for
        // one type.
        bw.write("<Column name=\"Checks\" type=\"number\"/>");
        bw.write("</MetaData>");
        bw.write("<Data>");
        // Rows are produced by the three-argument overload, which sits between the Data tags.
        export(bw, tableId, "xml");
        bw.write("</Data>");
        bw.write("</DynTable>");
        bw.flush();
    }

    /**
     * Only the tr rows are written here, with no DynTable, MetaData or Data tags and no flush, so
     * the caller must supply any enclosing markup.
     */
    public void exportExcel(BufferedFormattedWriter bw, String tableId) throws IOException {
        export(bw, tableId, "excel");
    }

    /**
     * Emits one tr per check type returned by the check manager, in iterator order, each holding
     * the escaped type name and its count.
     */
    public void export(BufferedFormattedWriter bw, String tableId, String format) throws IOException {

        try {
            IContentServiceRegistry registry = NexsharedAvoidUsingMeBeanProvider
                    .getContentServiceRegistry();
            VulnerabilityCheckManager vcm = registry.getVulnerabilityCheckManager();
            Iterator<String> vulnerabilityCheckTypes = vcm.getVulnerabilityCheckTypes();
            while (vulnerabilityCheckTypes.hasNext()) {
                String type = vulnerabilityCheckTypes.next();

                bw.write("<tr><td>");
                bw.writeEscaped(type);
                bw.write("</td><td>");

                // The count is requested from the manager separately for each type as the rows are
                // written.
                int count = vcm.getVulnerabilityCheckCount(type);
                bw.write(Integer.toString(count));
                bw.write("</td>");
                bw.write("</tr>");
            }

        } catch (IOException e) {
            // A write failure is rethrown unchecked, so callers of this method see a
            // RuntimeException instead of an IOException.
            throw new RuntimeException(e);
        }
    }

}
