/*
 * Shared base for exporters of operating system details. writePreamble writes the opening DynTable
 * element and nine column declarations and leaves the Data element open, while handleOSDetails
 * writes one row per fingerprint. A subclass must call writePreamble first, then handleOSDetails
 * for each fingerprint. It must then write the closing Data and DynTable tags and flush itself, as
 * NodeOSDetailsExporter does.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.nex.nsc.asset.os.IdentifiableOperatingSystem;

import java.io.IOException;
import java.text.DecimalFormat;

public abstract class OSDetailsExporter {
    /**
     * Writes out the dynamic table preamble.
     * @param writer The {@link BufferedFormattedWriter}.
     * @param contextName The context name of the dynamic table.
     * @throws IOException Thrown if there is a problem writing to the response.
     */
    protected void writePreamble(BufferedFormattedWriter writer, String contextName) throws IOException {
        writer.write("<DynTable>");
        writer.write("<MetaData cols=\"9\" id=\"");
        writer.writeEscaped(contextName);
        writer.write("\">");
        writer.write("<Column name=\"OS ID\" type=\"number\" hidden=\"true\"/>");
        writer.write("<Column name=\"Vendor\" type=\"istring\"/>");
        writer.write("<Column name=\"Family\" type=\"istring\"/>");
        writer.write("<Column name=\"Device Class\" type=\"istring\"/>");
        writer.write("<Column name=\"Architecture\" type=\"istring\"/>");
        writer.write("<Column name=\"Product\" type=\"istring\"/>");
        writer.write("<Column name=\"Version\" type=\"istring\"/>");
        writer.write("<Column name=\"Source\" type=\"istring\"/>");
        writer.write("<Column name=\"Certainty\" type=\"number\"/>");
        writer.write("</MetaData>");
        writer.write("<Data>");
    }

    /**
     * Convenience method to write records for the given fingerprint to the response.
     * @param writer The {@link BufferedFormattedWriter} to write to.
     * @param fingerprint The fingerprint containing the {@link IdentifiableOperatingSystem}.
     */
    protected void handleOSDetails(BufferedFormattedWriter writer, Fingerprint<IdentifiableOperatingSystem> fingerprint) {
        // The OS fields come from the fingerprint's data, while source and certainty come from the
        // fingerprint itself.
        IdentifiableOperatingSystem os = fingerprint.getData();
        try {
            writer.write("\n<tr><td>");
            writer.write(Long.toString(os.getID().getID()));
            writer.write("</td><td>");
            // Each optional OS field is null-checked, so a missing value becomes an empty cell and
            // the nine cells still line up with the nine columns.
            if (os.getVendor() != null) {
                writer.writeEscaped(os.getVendor());
            }
            writer.write("</td><td>");
            if (os.getFamily() != null) {
                writer.writeEscaped(os.getFamily());
            }
            writer.write("</td><td>");
            if (os.getType() != null) {
                writer.writeEscaped(os.getType());
            }
            writer.write("</td><td>");
            if (os.getArchitecture() != null) {
                writer.writeEscaped(os.getArchitecture());
            }
            writer.write("</td><td>");
            if (os.getProduct() != null) {
                writer.writeEscaped(os.getProduct());
            }
            writer.write("</td><td>");
            if (os.getVersion() != null) {
                writer.writeEscaped(os.getVersion());
            }
            writer.write("</td><td>");
            // Source is escaped directly, without the null check the OS fields get.
            writer.writeEscaped(fingerprint.getSource());
            writer.write("</td><td>");
            // Certainty is always written with two decimals: 0.9 gives "0.90" and 1 gives "1.00".
            // DecimalFormat uses the default locale's decimal separator.
            writer.write(new DecimalFormat("0.00").format(fingerprint.getCertainty()));
            writer.write("</td></tr>");
        } catch (IOException e) {
            // A write failure is rethrown unchecked, since this method declares no IOException.
            throw new RuntimeException("Failed to write OS Details", e);
        }
    }
}
