package com.belbeno.nexpose.plugin.oval.collector;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Writes the OVAL results of one policy into its output directory, file by file, in the order that
 * {@link OvalObjectsExporter} calls these methods.
 */
public interface IOvalResultExporter
{
    void writeDefinitions() throws IOException;

    /**
     * @return the file written
     */
    Path writeSystemCharacteristics() throws IOException;

    void writeOvalTests() throws IOException;

    void writeCollectedObjects() throws IOException;

    void writePatchFile() throws IOException;
}
