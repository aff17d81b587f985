/*
 * Streams a nine-column DynTable listing the services found on one asset, one row per entry of the
 * asset service's node service synopsis. export writes the column metadata, then hands each entry
 * to handleNodeService. Each entry is a service paired with its endpoint and a map of counts.
 * handleNodeService writes the nine cells in the same order as the Column declarations.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.lang.Pair;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.asset.service.IdentifiableService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class NodeServicesExporter {

    public void export(BufferedFormattedWriter writer, String contextName, long assetID) throws IOException {
        writer.write("<DynTable>");
        writer.write("<MetaData cols=\"9\" id=\"");
        writer.writeEscaped(contextName);
        writer.write("\">");
        writer.write("<Column name=\"Service ID\" type=\"number\" hidden=\"true\"/>");
        writer.write("<Column name=\"Node ID\" type=\"number\" hidden=\"true\"/>");
        writer.write("<Column name=\"Service Name\" type=\"istring\" decorator=\"decorateNodeService\"/>");
        writer.write("<Column name=\"Product\" type=\"istring\"/>");
        writer.write("<Column name=\"Port\" type=\"number\"/>");
        writer.write("<Column name=\"Proto\" type=\"istring\"/>");
        writer.write("<Column name=\"Vulnerabilities\" type=\"number\"/>");
        writer.write("<Column name=\"Users\" type=\"number\"/>");
        writer.write("<Column name=\"Groups\" type=\"number\"/>");
        writer.write("</MetaData>");
        writer.write("<Data>");

        // Each entry pairs a service with its endpoint and a map of counts keyed "vuln", "user"
        // and "group".
        List<Pair<IdentifiableService, Pair<EndpointNaturalID, Map<String, Integer>>>> results =
                NexsharedAvoidUsingMeBeanProvider.getAssetService().getNodeServiceSynopsis(new NodeID(assetID));

        for( Pair<IdentifiableService, Pair<EndpointNaturalID, Map<String, Integer>>> item : results) {
            // The counts are unboxed into int parameters, so every map must hold all three keys; a
            // missing key yields null, and unboxing it throws NullPointerException.
            handleNodeService(writer, assetID, item.getA(),  item.getB().getA(),
                item.getB().getB().get("vuln"),
                item.getB().getB().get("user"),
                item.getB().getB().get("group")
            );
        }

        writer.write("</Data>");
        writer.write("</DynTable>");
        writer.flush();
    }

    private void handleNodeService(BufferedFormattedWriter writer, long nodeId, IdentifiableService svc, EndpointNaturalID endPoint, int vulnCount, int userCount, int groupCount) {

        try {
            writer.write("<tr><td>");
            // The hidden Service ID and Node ID cells come first, matching the first two Column
            // declarations.
            writer.write(Long.toString(svc.getID().getID()));
            writer.write("</td><td>");
            writer.write(Long.toString(nodeId));
            writer.write("</td><td>");
            writer.writeEscaped(svc.getName());
            writer.write("</td><td>");

            // Product and version share one cell: product "OpenSSH" with version "7.4" gives
            // "OpenSSH 7.4", while a null product with a version leaves a leading space.
            if (svc.getProduct() != null) {
                writer.writeEscaped(svc.getProduct());
            }

            if (svc.getVersion() != null) {
                writer.write(" ");
                writer.writeEscaped(svc.getVersion());
            }

            writer.write("</td><td>");
            writer.write(Integer.toString(endPoint.getPort()));
            writer.write("</td><td>");

            // Only TCP and UDP produce text; any other protocol leaves the Proto cell empty.
            switch (endPoint.getProtocol()) {

                case TCP:
                    writer.write("TCP");
                    break;
                case UDP:
                    writer.write("UDP");
            }

            writer.write("</td><td>");
            writer.write(Integer.toString(vulnCount));
            writer.write("</td><td>");
            writer.write(Integer.toString(userCount));
            writer.write("</td><td>");
            writer.write(Integer.toString(groupCount));
            writer.write("</td></tr>");
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
