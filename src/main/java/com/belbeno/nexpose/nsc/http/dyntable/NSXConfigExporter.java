package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nexpose.vmware.nsx.NSXConfig;

import java.io.IOException;

/**
 * Writes one NSX configuration as a single nsxConfig element.
 */
public class NSXConfigExporter {
    /**
     * This method will write the XML details of an NSX configuration.
     * @param config The nsx configuration which we want full details for.
     * @param writer The writer object used to output the XML document to the web browser.
     * @throws IOException Thrown if unable to write out document.
     */
    public void export(NSXConfig config, BufferedFormattedWriter writer) throws IOException {
        writer.write("<nsxConfig id=\"");
        // A null config still produces the element, with id "-1" and all other attributes empty.
        writer.write(((config == null) ? "-1" : Long.toString((Integer)config.getConfigID().getID())));
        writer.write("\" name =\"");
        writer.writeEscaped((config == null) ? "" : config.getName());
        writer.write("\" fqdn =\"");
        writer.writeEscaped((config == null) ? "" : config.getAddress());
        writer.write("\" port =\"");
        writer.writeEscaped((config == null) ? "" : (Integer.toString(config.getPort())));
        writer.write("\" username =\"");
        writer.writeEscaped((config == null) ? "" : config.getUserName());
        writer.write("\"");
        writer.write("></nsxConfig>");
        writer.flush();
    }
}
