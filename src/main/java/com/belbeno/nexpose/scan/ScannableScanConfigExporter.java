package com.belbeno.nexpose.scan;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nexpose.credentials.ScanCredential;

import java.io.IOException;
import java.io.Writer;

public class ScannableScanConfigExporter extends RunnableScanConfigExporter<RunnableScanConfig<ScanCredential>, ScanCredential> {

    public ScannableScanConfigExporter() {
        super(new EngineCredentialExporter(), null);
    }

    /**
     * @param config The config to be serialized.
     * @param writer Destination stream.
     * @throws java.io.IOException If I/O fails.
     * @see #export(ScannableScanConfig, BufferedFormattedWriter)
     */
    public void export(ScannableScanConfig config, Writer writer) throws IOException {
        export(config, new BufferedFormattedWriter(writer));
    }


    /**
     * Serializes a {@link ScannableScanConfig} to XML.
     *
     * @param config The config to be serialized.
     * @param writer Destination stream.
     * @throws java.io.IOException If I/O fails.
     */
    public void export(ScannableScanConfig config, BufferedFormattedWriter writer) throws IOException {
        // The root element is AdhocScanConfig, read back by start_AdhocScanConfig. The id is
        // always written; the name attribute is left out when the name is null or empty.
        writer.write("<AdhocScanConfig id=\"");
        writer.write(Integer.toString(config.getID().getConfigID()));

        final String name = config.getName();
        if (name != null && name.length() != 0) {
            writer.write("\" name=\"");
            writer.writeEscaped(name);
        }

        writer.write("\" type=\"");
        // Writes the enum constant name, such as SCAN_TYPE_ADHOC, not the one-letter ID, because
        // the importer parses it with valueOf.
        writer.write(config.getScanType().name());
        writer.write("\">\n");

        super.export(config, false, writer);

        writer.write("</AdhocScanConfig>\n");
        // Flushes so the buffered output reaches the underlying writer before returning.
        writer.flush();
    }

}
