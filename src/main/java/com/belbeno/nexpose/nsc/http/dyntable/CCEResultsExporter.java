/*
 * Writes a three-column DynTable of the CCE items matching a full-text search into the given
 * writer and flushes it. With null criteria only the header and an empty Data element are written,
 * and no search runs.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.assessment.policy.scap.cce.CCEItem;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.scap.cce.service.CCEServiceException;

import java.io.IOException;
import java.util.List;

/**
 * Exports CCE result data to a dynamic table.
 *
 */
public class CCEResultsExporter
{
    public CCEResultsExporter()
    {

    }

    /**
     * A CCEServiceException from the search surfaces after the table opening and headers are
     * already in the writer. In that case the closing tags are not written.
     */
    public void export(BufferedFormattedWriter out, FTSearchCriteria searchCriteria, String id)
            throws IOException, CCEServiceException
    {
        out.write("<DynTable>");
        out.write("<MetaData cols=\"3\" id=\"");
        out.writeEscaped(id);
        out.write("\">");
        out.write("<Column name=\"ID\" type=\"istring\"/>");
        out.write("<Column name=\"Description\" type=\"istring\"/>");
        out.write("<Column name=\"Platform\" type=\"istring\"/>");
        out.write("</MetaData>");
        out.write("<Data>");
        if (searchCriteria != null) {

                List<CCEItem> cceItems = NexsharedAvoidUsingMeBeanProvider.getCCEService().getCCEItems(searchCriteria);

            for (CCEItem cceItem : cceItems) {
                out.write("<tr>");
                out.write("<td>");
                out.writeEscaped(cceItem.getID());
                out.write("</td><td>");
                // Null descriptions and platforms become empty cells, so every row keeps three
                // cells.
                String description = cceItem.getDescription();
                out.writeEscaped(description != null ? description : "");
                out.write("</td><td>");
                String platform = cceItem.getCCEItemID().getPlatform();
                if (platform != null) {
                    out.writeEscaped(platform);
                }
                out.write("</td>");
                out.write("</tr>");
            }
        }
        out.write("</Data>");
        out.write("</DynTable>");

        out.flush();
    }

}
