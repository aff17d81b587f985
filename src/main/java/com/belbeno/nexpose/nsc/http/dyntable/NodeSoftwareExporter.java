package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.asset.software.IdentifiableSoftware;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;
import java.util.Map;

/**
 * Helper class for building node software dyntable.
 */
public class NodeSoftwareExporter {

    /**
     * Three-column table: hidden software ID, display name and CPE. Row order follows the
     * iteration order of the map returned by getNodeSoftware.
     */
    public void export(BufferedFormattedWriter writer, String contextName, long assetID) throws IOException {
        writer.write("<DynTable>");
        writer.write("<MetaData cols=\"3\" id=\"");
        writer.writeEscaped(contextName);
        writer.write("\">");
        writer.write("<Column name=\"Software ID\" type=\"number\" hidden=\"true\"/>");
        writer.write("<Column name=\"Software\" type=\"istring\"/>");
        writer.write("<Column name=\"CPE\" type=\"istring\"/>");
        writer.write("</MetaData>");
        writer.write("<Data>");

        Map<IdentifiableSoftware, String> softwareMap = NexsharedAvoidUsingMeBeanProvider.getAssetService().getNodeSoftware(new NodeID(assetID));

        for (Map.Entry<IdentifiableSoftware, String> entry : softwareMap.entrySet()) {
            IdentifiableSoftware identifiableSoftware = entry.getKey();
            // The ID is cast to Long and then unboxed into the long parameter. The map value
            // becomes the CPE cell.
            handleNodeSoftware(writer, (Long)identifiableSoftware.getID().getID(), identifiableSoftware.getProduct(), identifiableSoftware.getVersion(), entry.getValue());
        }

        writer.write("</Data>");
        writer.write("</DynTable>");
        writer.flush();
    }

    /**
     * Writes out a row in the dynamic table for the current piece of software on a node.
     *
     * @param writer        The BufferedFormattedWriter used to write to response output stream.
     * @param productID     The ID of the software product on the node.
     * @param productName   Name of the software product on the node (if available).
     * @param productVersion Version of the software product on the node (if available).
     * @param cpe           CPE of the software product on the node (if available).
     */
    private void handleNodeSoftware(BufferedFormattedWriter writer, long productID, String productName, String productVersion, String cpe) {
        // Builds the display name. Product and version are joined by a space ("Foo" and "1.2" give
        // "Foo 1.2"). A version alone is used as is. If both are null the name is "Unspecified",
        // so the Software cell is never null.
        try {
            if (productName != null) {
                if (productVersion != null) {
                    productName = productName + " " + productVersion;
                }
            } else if (productVersion != null) {
                productName = productVersion;
            } else {
                productName = "Unspecified";
            }
            writer.write("<tr><td>");
            writer.write(Long.toString(productID));
            writer.write("</td><td>");
            writer.writeEscaped(productName);
            writer.write("</td><td>");
            writer.writeEscaped(cpe);
            writer.write("</td></tr>");
        }
        catch (IOException e) {
            // The IOException is wrapped with its cause so the method carries no checked exception
            // into the export loop.
            throw new RuntimeException("Failed to write software summary", e);
        }
    }
}
