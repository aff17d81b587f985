/*
 * Imports invulnerable check results from stored scan logs, one scan at a time. For each scan it
 * finds the scan's results directory and takes that scan's node and endpoint ID maps out of the
 * shared maps. It builds a handler with those maps, the vulnerability ID map and the two copy
 * streams, then replays every log source through the handler in order. A failure is logged and
 * ends only that scan's import, so later scans still run. The streams are shared by all scans and
 * are neither flushed nor closed here.
 */
package com.belbeno.nexpose.report.invulnerable;

import com.google.common.collect.ObjectArrays;
import com.belbeno.db.postgres.PostgresCopyOutputStream;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.handlers.ContextLogHandler;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.identity.typesafe.TypeSafeLongID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.scan.log.ScanDirectoryService;
import com.belbeno.scan.log.ScanLog;
import com.belbeno.scan.log.ScanLogReader;
import com.belbeno.scan.log.id.ScanEndpointID;
import com.belbeno.scan.log.id.ScanNodeID;
import com.belbeno.scan.log.xlog.source.ITransactionLogInputSource;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extracts and persists data from the scan logs for invulnerable reports.
 *
 * The vulnerability check results are pushed from the files into two streams:
 * one for node tests and one for endpoint tests.
 *
 */
public class InvulnerableDataImporter {

    private final Path m_scansDir;

    /**
     * Scans are processed in this set's iteration order.
     */
    private final Set<ScanID> m_scanIDs;
    /**
     * Entries are removed as each scan is imported, so these maps must be mutable and are emptied
     * for every processed scan.
     */
    private final Map<ScanID, Map<ScanNodeID, TypeSafeLongID>> m_scanToNodes;
    private final Map<ScanID, Map<ScanEndpointID, TypeSafeLongID>> m_scanToEndpoints;

    private final Map<VulnerabilityNaturalID, VulnerabilityID> m_vulnNexIDToDatabaseID;
    private final SiloID m_siloID;
    private final ReportConfig m_reportConfig;

    /**
     * Both streams receive rows from every scan's handler.
     */
    private final PostgresCopyOutputStream m_endpointTestsStream;
    private final PostgresCopyOutputStream m_nodeTestsStream;


    /**
     * The maps are kept by reference, not copied, so the caller sees the removals made during
     * import.
     */
    public InvulnerableDataImporter(SiloID siloID,
                                    ReportConfig reportConfig,
                                    Path scansDir,
                                    Set<ScanID> scanIDs,
                                    Map<ScanID, Map<ScanNodeID, TypeSafeLongID>> scanToNodesDatabaseID,
                                    Map<ScanID, Map<ScanEndpointID, TypeSafeLongID>> scanToEndpointsDatabaseID,
                                    Map<VulnerabilityNaturalID, VulnerabilityID> vulnIDMap,
                                    PostgresCopyOutputStream nodeTestsStream,
                                    PostgresCopyOutputStream endpointTestsStream) {

        m_siloID = siloID;
        m_reportConfig = reportConfig;

        m_scansDir = scansDir;

        m_scanIDs = scanIDs;
        m_scanToNodes = scanToNodesDatabaseID;
        m_scanToEndpoints = scanToEndpointsDatabaseID;

        m_vulnNexIDToDatabaseID = vulnIDMap;

        m_nodeTestsStream = nodeTestsStream;
        m_endpointTestsStream = endpointTestsStream;
    }

    /**
     * Perform extraction and persistence.
     */
    public void importInvulnerableData() {
        for (ScanID scanID : m_scanIDs) {
            LoggerConstants.DEFAULT_LOGGER.debug(
                LogUtils.format(
                    "Importing invulnerable data for scan.",
                    LogUtils.forReport(m_reportConfig),
                    LogUtils.forScan(scanID)
                )
            );
            final long start = System.currentTimeMillis();

            // This lookup is outside the try below, so an exception here ends the whole import
            // instead of only this scan. The cast requires the scan ID to hold a Long.
            Path scanResultsDirectory = ScanDirectoryService.getScanResultsDirectory(
                m_scansDir.toFile(),
                new SiloScanID(m_siloID, (Long)scanID.getID()),
                m_siloID
            ).toPath();

            try {
                // remove hands each scan's maps to its handler once and releases them afterwards.
                // A scan with no entry yields null.
                Map<ScanNodeID, TypeSafeLongID> scanToNodes = m_scanToNodes.remove(scanID);
                Map<ScanEndpointID, TypeSafeLongID> scanToEndpoints = m_scanToEndpoints.remove(scanID);

                InvulnerableScanEventHandler handler = new InvulnerableScanEventHandler(
                    scanID,
                    m_reportConfig,
                    m_vulnNexIDToDatabaseID,
                    scanToNodes,
                    scanToEndpoints,
                    m_nodeTestsStream,
                    m_endpointTestsStream
                );

                readScanLog(scanID, scanResultsDirectory, handler);
                LoggerConstants.DEFAULT_LOGGER.debug(
                    LogUtils.format(
                        "Imported invulnerable data for scan.",
                        LogUtils.forReport(m_reportConfig),
                        LogUtils.forScan(scanID),
                        LogUtils.withTime(start, System.currentTimeMillis())
                    )
                );

            } catch (Throwable e) {
                // Any Throwable, including Errors, is logged here and the loop moves on. Rows the
                // handler already wrote for completed nodes are not undone.
                LoggerConstants.DEFAULT_LOGGER.warn(
                    LogUtils.format(
                        "Problem importing invulnerable data from scan logs.",
                        LogUtils.forReport(m_reportConfig),
                        LogUtils.forScan(scanID)
                    ),
                    e
                );
            }
        }
    }

    /**
     * Read all of the logs inside of a directory using the supplied event handler.
     * @param scanID for logging.
     * @param scanResultDirectory directory that has logs for a scan.
     * @param handler handling the results from the logs.
     * @throws IOException when results cannot be read or parsed.
     */
    private void readScanLog(final ScanID scanID, Path scanResultDirectory, InvulnerableScanEventHandler handler) throws IOException {
        LoggerConstants.DEFAULT_LOGGER.debug(
            LogUtils.format(
                "Reading scan logs from {}.",
                LogUtils.forReport(m_reportConfig),
                LogUtils.forScan(scanID)
            ),
            scanResultDirectory
        );

        long start = System.currentTimeMillis();

        ScanLog scanLog = new ScanLog(scanResultDirectory.toAbsolutePath());

        // The double cast re-types the returned list without a check, and sources are read in the
        // order returned.
        for (ITransactionLogInputSource inputSource : (List<ITransactionLogInputSource>) (List<?>) scanLog.getOrderedInputSources(false)) {
            try {
                // try-with-resources closes the reader even when readAll fails.
                try (ScanLogReader reader = new ScanLogReader(inputSource, handler)) {
                    // The reader's own log messages are tagged with both the report context and
                    // the scan context.
                    reader.setLogHandler(new ContextLogHandler((LogContext[]) ObjectArrays.concat(ReportConfig.reportConfigContext(m_reportConfig), ScanID.scanIDContext(scanID))));
                    reader.readAll();
                }
            } catch (IOException e) {
                LoggerConstants.DEFAULT_LOGGER.warn(
                    LogUtils.format(
                        "Could not traverse scan logs in directory {}.",
                        LogUtils.forReport(m_reportConfig),
                        LogUtils.forScan(scanID)
                    ),
                    scanResultDirectory,
                    e);
                // Rethrowing skips this scan's remaining sources and reaches the per-scan catch in
                // importInvulnerableData.
                throw e;
            }
            // Clearing between sources discards results buffered for nodes that did not complete
            // within the current source. A node that starts in one source and completes in the
            // next is therefore not written. The reset is skipped when a source throws.
            handler.reset();
        }

        // Elapsed time covers all sources of this scan.
        LoggerConstants.DEFAULT_LOGGER.debug(
            LogUtils.format(
                "Scan logs read from {}.",
                LogUtils.forReport(m_reportConfig),
                LogUtils.forScan(scanID),
                LogUtils.withTime(start)),
            scanResultDirectory
        );
    }
}
