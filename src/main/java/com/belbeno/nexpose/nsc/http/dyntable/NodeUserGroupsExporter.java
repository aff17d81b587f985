package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;

/**
 * Helper class for exporting the user and group names for a given node.
 */
public class NodeUserGroupsExporter {

    /**
     * Users and groups share one two-column table and are told apart by the hidden IsGroup column.
     * All users are written before any group.
     */
    public void export(BufferedFormattedWriter writer, String contextName, long assetId) throws IOException {
        writer.write("<DynTable>");
        writer.write("<MetaData cols=\"2\" id=\"");
        writer.writeEscaped(contextName);
        writer.write("\">");
        writer.write("<Column name=\"IsGroup\" type=\"number\" hidden=\"true\"/>");
        writer.write("<Column name=\"Name\" type=\"istring\" decorator=\"decorateUser\"/>");
        writer.write("</MetaData>");
        writer.write("<Data>");

        AssetService assetService = NexsharedAvoidUsingMeBeanProvider.getAssetService();
        for (String user : assetService.getNodeUserNames(new NodeID(assetId))) {
            this.handleNodeUser(writer, user);
        }

        // A second NodeID is built from the same asset ID for the group lookup.
        for (String group : assetService.getNodeGroupNames(new NodeID(assetId))) {
            this.handleNodeGroup(writer, group);
        }
        writer.write("</Data>");
        writer.write("</DynTable>");
        writer.flush();
    }

    /**
     * Writes out a row in the dynamic table for the current user.
     *
     * @param writer           The {@link BufferedFormattedWriter}.
     * @param userFingerprint The user name to write.
     */
    private void handleNodeUser(BufferedFormattedWriter writer, String userFingerprint) {
        try {
            writer.write("<tr><td>");
            // "0" in the hidden IsGroup column marks this row as a user.
            writer.write("0");
            writer.write("</td><td>");
            writer.writeEscaped(userFingerprint);
            writer.write("</td></tr>\n");
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to write node user", e);
        }
    }

    /**
     * Writes out a row in the dynamic table for the current group.
     *
     * @param writer            The {@link BufferedFormattedWriter}.
     * @param groupFingerprint The group name to write.
     */
    private void handleNodeGroup(BufferedFormattedWriter writer, String groupFingerprint) {
        try {
            writer.write("<tr><td>");
            // "1" in the hidden IsGroup column marks this row as a group, where user rows write
            // "0".
            writer.write("1");
            writer.write("</td><td>");
            writer.writeEscaped(groupFingerprint);
            writer.write("</td></tr>\n");
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to write node groups", e);
        }
    }
}
