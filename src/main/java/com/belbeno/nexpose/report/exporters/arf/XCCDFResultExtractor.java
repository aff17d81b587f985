package com.belbeno.nexpose.report.exporters.arf;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.assets.Asset;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Extracts the XCCDF {@code TestResult} element for a specific asset and policy from an exported XCCDF
 * results file.
 */
public class XCCDFResultExtractor {
    /** The size of the buffer used to read information from the XCCDF file. */
    private static final int READ_BUFFER_SIZE = 8192;

    /** The size of the buffer used to write information to ARF XML file. */
    private static final int WRITE_BUFFER_SIZE = 8192;

    /** The XML encoding used by the XCCDF extract files. Note that UTF-8 is backwards-compatible with ASCII. */
    private static final Charset XML_CHARSET = StandardCharsets.UTF_8;

    /** The name of the target address element, which contains the IP address for matching the right IP. */
    private static final String TARGET_ADDRESS_ELEMENT_NAME = "target-address";

    /** The start tag for a target address element. This element contains the IP address of the asset the result is for. */
    private static final String TARGET_ADDRESS_START_TAG = "<" + TARGET_ADDRESS_ELEMENT_NAME + ">";

    /** The end tag for a target address element. This element contains the IP address of the asset the result is for. */
    private static final String TARGET_ADDRESS_END_TAG = "</" + TARGET_ADDRESS_ELEMENT_NAME + ">";

    /** The exported XCCDF results file to extract results from. */
    private final File m_xccdfExportFile;

    /** The policy ID to match the XCCDF result to. */
    private final String m_policyID;

    /**
     * Constructor to create an XCCDFResultExtractor object with an exported results source file and policy ID.
     *
     * @param xccdfExportFile the exported results file to extract results from
     * @param policyID the policy ID to match the XCCDF result to
     */
    public XCCDFResultExtractor(File xccdfExportFile, String policyID) {
        this.m_xccdfExportFile = xccdfExportFile;
        this.m_policyID = policyID;
    }

    /**
     * Extract the XCCDF {@code TestResult} element of the exported results output file for the
     * given asset and policy in this object, and save it to the given target ARF content file path.
     *
     * @param asset the asset to extract the XCCDF result for
     * @param arfFileContentTarget the target ARF file to write the extracted content to
     * @param arfFileIndentSpaces the indentation spaces to use when writing the extracted content
     * @throws IOException on failure to read source XCCDF export results or write target ARF content information files
     */
    public void extractResultToFile(Asset asset, File arfFileContentTarget, int arfFileIndentSpaces) throws IOException {
        String ipAddress = asset.getAssetIP();

        // The file is read linearly, line by line, collecting the lines of the first TestResult element
        // whose target address matches the asset.
        try (OutputStream arfOutputStream = new FileOutputStream(arfFileContentTarget);
          InputStream xccdfInputStream = new FileInputStream(m_xccdfExportFile)) {
            // Wrap the InputStream and OutputStream with reader and writer objects that interpret as UTF-8.
            BufferedReader xccdfResultsReader = new BufferedReader(new InputStreamReader(xccdfInputStream, XML_CHARSET), READ_BUFFER_SIZE);
            // The writer itself is never closed, only the stream beneath it, so its buffer must be
            // flushed explicitly.
            BufferedWriter arfContentWriter = new BufferedWriter(new OutputStreamWriter(arfOutputStream, XML_CHARSET), WRITE_BUFFER_SIZE);

            String currentLine;
            String benchmarkBannerLine = null;
            List<String> xccdfTestResult = new ArrayList<>();
            boolean skipCurrentResult = false;
            // State machine: lines collect from a TestResult start tag; a mismatching target
            // address sets the skip flag, and the list stays empty until the next TestResult start
            // tag.
            while ((currentLine = xccdfResultsReader.readLine()) != null) {
                // Only the first Benchmark line is kept; any later ones are treated as ordinary
                // lines.
                if (benchmarkBannerLine == null && currentLine.trim().startsWith("<Benchmark ")) {
                    // Store the line with the benchmark's namespace declarations, used when writing the result.
                    benchmarkBannerLine = currentLine;
                    continue;
                } else if (currentLine.trim().startsWith("<TestResult ")) {
                    xccdfTestResult.add(currentLine);
                    skipCurrentResult = false;
                    continue;
                } else if (currentLine.trim().startsWith("</TestResult>")) {
                    // A skipped result's end tag falls through to the clearing below, leaving the
                    // skip flag set.
                    if (!skipCurrentResult) {
                        // No mismatch was found in the result for the asset, so keep this line and stop reading,
                        // because the full element has been accumulated.
                        xccdfTestResult.add(currentLine);
                        break;
                    }
                } else {
                    // Lines outside any collected TestResult, such as the Benchmark body before
                    // the first result, are dropped.
                    if (xccdfTestResult.isEmpty() || skipCurrentResult) {
                        // If there was no recent <TestResult> tag found or we're skipping the current result due to a
                        // mismatch, analyze the next line.
                        continue;
                    }

                    if (currentLine.trim().startsWith(TARGET_ADDRESS_START_TAG)) {
                        String parsedAddress = parseIPAddress(currentLine);
                        // Exact string match, so the address text in the file must be formatted
                        // exactly like the asset IP.
                        if (!ipAddress.equals(parsedAddress)) {
                            // The target address does not match the asset we're looking for, so skip this result.
                            skipCurrentResult = true;
                        }
                    }
                }

                if (skipCurrentResult) {
                    // If the result is skipped, wipe out whatever lines we found for the current result.
                    xccdfTestResult.clear();
                } else {
                    xccdfTestResult.add(currentLine);
                }
            }

            // Write the results to the target ARF file, if we have any.
            if (!xccdfTestResult.isEmpty() && !skipCurrentResult) {
                String indent = createIndentFiller(arfFileIndentSpaces);
                boolean writingFirstLine = true;
                for (String potentialResultLine : xccdfTestResult) {
                    if (writingFirstLine) {
                        // The first line is the <TestResult> start tag; its ">" is replaced with the Benchmark
                        // line's namespace declarations, assumed to start at the first " xmlns".
                        potentialResultLine = potentialResultLine.replace(">",
                            benchmarkBannerLine.substring(benchmarkBannerLine.indexOf(" xmlns")));
                        writingFirstLine = false;
                    }
                    arfContentWriter.write(indent);
                    arfContentWriter.write(potentialResultLine);
                    // Always a bare '\n', whatever the platform line separator.
                    arfContentWriter.write('\n');
                }
                arfContentWriter.flush();
            } else {
                // A missing result is logged rather than thrown, so callers see no exception.
                LoggerConstants.DEFAULT_LOGGER.error(
                    "Failed to find XCCDF result for asset with ID {} and IP {}, for policy {}",
                    asset.getID(), asset.getAssetIP(), m_policyID);
            }
        }
    }

    /**
     * Parse a line of text for the IP address between the <target-address></target-address> tags.
     * @param textLine the text line to parse for the IP address
     * @return the IP address string found between the target address tags
     */
    private static String parseIPAddress(String textLine) {
        return textLine.substring(
            (textLine.indexOf(TARGET_ADDRESS_START_TAG) + TARGET_ADDRESS_START_TAG.length()),
            textLine.indexOf(TARGET_ADDRESS_END_TAG));
    }

    /**
     * Create a {@code String} representing the given width of space characters for indentation in the ARF file.
     *
     * @param width the number of spaces to create as characters in the {@code String}
     * @return the {@code String} of only the indent spaces
     */
    private static String createIndentFiller(int width) {
        // A width of zero or less yields an empty string.
        StringBuffer buffer = new StringBuffer();
        for(int x = 0; x < width; x++) {
            buffer.append(' ');
        }
        return buffer.toString();
    }


}
