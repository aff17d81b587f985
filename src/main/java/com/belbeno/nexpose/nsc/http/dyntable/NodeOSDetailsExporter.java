/*
 * Writes the OS-details DynTable for one asset. The inherited preamble opens the table, and each
 * operating system fingerprint the asset service reports for the node becomes one row. The closing
 * tags are then written here.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.asset.os.IdentifiableOperatingSystem;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;

/**
 * Helper class for building a node OS details dyntable.
 */
public class NodeOSDetailsExporter extends OSDetailsExporter {
    public void export(BufferedFormattedWriter writer, String contextName, long assetId) throws IOException {
        this.writePreamble(writer, contextName);
        for (Fingerprint<IdentifiableOperatingSystem> fingerprint : NexsharedAvoidUsingMeBeanProvider.getAssetService().getAssetOperatingSystems(new NodeID(assetId))) {
            this.handleOSDetails(writer, fingerprint);
        }
        // Closes the Data and DynTable elements that writePreamble left open.
        writer.write("</Data>");
        writer.write("</DynTable>");
        writer.flush();
    }
}
