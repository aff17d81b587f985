/*
 * Base for one engine's share of a scan. From a file prefix it names the engine's xlog, control
 * log and scan log, and it builds a sub-ingestor on the aggregate ingestor over the same xlog
 * pair. Each consolidate call runs a pipeline: fetch the scan log, fetch the xlog, read new xlog
 * records into the event handler, ingest them, then fetch ARF results. The retriever decides
 * whether there is anything to read, and a record offset carries the read position between calls.
 * An authorization failure can stop consolidation for good, but only if isPoolConsolidatable is
 * overridden to return true.
 */
package com.belbeno.nexpose.nsc.scan.consolidation;

import com.belbeno.contracts.Contracts;
import com.belbeno.ingestor.IDataOriginFactory;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.logging.handlers.ContextLogHandler;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.policy.arf.ARFResultManager;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.scan.ScanResultsImportException;
import com.belbeno.nexpose.nsc.scan.multiengine.AbstractScan;
import com.belbeno.nexpose.nsc.scan.multiengine.IExecutiveScanLogIngestor;
import com.belbeno.nexpose.scan.id.EngineSubScanID;
import com.belbeno.scan.ingestor.ScanLogIngestor;
import com.belbeno.scan.log.ScanLogReader;
import com.belbeno.scan.log.handler.IScanLogEventHandler;
import com.belbeno.scan.log.xlog.source.ITransactionLogInputSource;
import com.belbeno.scan.log.xlog.source.TransactionLogFileInputSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScanConsolidatable extends AbstractScan implements IScanConsolidatable {

    /**
     * isForLocalScan compares getScanLocationDescription against this value.
     */
    protected static final String LOCATION_DISCRIPTION_LOCAL = "local";

    protected static final String LOCATION_DISCRIPTION_REMOTE = "remote";

    /**
     * Joins the prefix and a suffix. For example, prefix "eng1" gives "eng1.scan.xlog",
     * "eng1.scan.xlog.ctl" and "eng1.scan.log".
     */
    private static final String SCAN_XLOG_FILENAME_FORMAT = "%s.%s";

    protected static final String SCAN_XLOG_SUFFIX = "scan.xlog";

    protected static final String SCAN_CONTROL_LOG_SUFFIX = "scan.xlog.ctl";

    private static final String SCAN_LOG_SUFFIX = "scan.log";

    /**
     * The index directory is prefix plus this suffix under the scan directory, for example
     * "eng1-scan-index".
     */
    private static final String SCAN_INDEX_SUFFIX = "-scan-index";

    protected final long m_remoteScanID;

    private final ARFResultManager m_arfResultManager;

    /**
     * The last record number read. readXLogs seeks one past it, so the first read seeks to 1.
     */
    private long m_recordNumOffset = 0;

    private final String m_xlogFilename;

    private final String m_engineScanLogFileName;

    private final String m_engineControlLogFilename;

    private final IScanLogEventHandler m_handler;

    private final ScanLogIngestor m_ingestor;

    protected final boolean m_isARFPersistenceEnabled;

    protected final boolean m_isACESLoggingEnabled;

    private final IScanLogRetriever m_scanLogRetriever;

    /**
     * Once false, every later consolidate call returns at once. Only the unrecoverable fetch path
     * sets it.
     */
    private boolean m_shouldConsolidationContinue = true;

    private IExecutiveScanLogIngestor m_aggregateIngestor;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanConsolidatable.class);

    private final ContextLogHandler m_contextLogHandler;
    
    /**
     * Text that isExceptionUnrecoverable looks for in a RuntimeException's message.
     */
    private static final String UNAUTHORIZED_TEXT = "is not authorized to access scan";
    
    public ScanConsolidatable(ScanID scanID, SiloID siloID, long remoteScanID, IScanLogEventHandler handler, ARFResultManager arfResultManager, File scanDirectory,
            IDataOriginFactory dataOriginFactory, IExecutiveScanLogIngestor aggregateIngestor, String logFilePrefix, EngineSubScanID engineSubScanID, boolean arfPersistenceEnabled,
            boolean acesLoggingEnabled, IScanLogRetriever scanLogRetriever) throws IOException {
        super(scanID, siloID, scanDirectory, engineSubScanID);

        m_remoteScanID = remoteScanID;
        m_arfResultManager = Contracts.nonNullValue(arfResultManager, "ARF result manager");
        m_handler = Contracts.nonNullValue(handler, "scan log event handler");
        m_isARFPersistenceEnabled = arfPersistenceEnabled;
        m_isACESLoggingEnabled = acesLoggingEnabled;
        m_scanLogRetriever = Contracts.nonNullValue(scanLogRetriever, "scan log retriever");

        // String.format turns a null prefix into "null", so a null prefix is only rejected by the
        // check on the ingestor step below.
        m_xlogFilename = String.format(SCAN_XLOG_FILENAME_FORMAT, logFilePrefix, SCAN_XLOG_SUFFIX);
        m_engineControlLogFilename = String.format(SCAN_XLOG_FILENAME_FORMAT, logFilePrefix, SCAN_CONTROL_LOG_SUFFIX);
        m_engineScanLogFileName = String.format(SCAN_XLOG_FILENAME_FORMAT, logFilePrefix, SCAN_LOG_SUFFIX);

        // This must run after super, because createEngineIngestor resolves paths against the scan
        // directory that the base class holds. Directory errors thrown there propagate out of this
        // constructor.
        m_ingestor = createEngineIngestor(Contracts.nonNullValue(dataOriginFactory, "data origin"), aggregateIngestor, Contracts.nonNullValue(logFilePrefix, "log file prefix"));
        m_aggregateIngestor = aggregateIngestor;

        // Every log line from this scan is tagged with the silo, scan, engine and engine scan IDs.
        m_contextLogHandler = new ContextLogHandler(LogContext.context("Silo ID", getSiloID()), LogContext.context("Scan ID", getScanID()),
                LogContext.context("Engine ID", engineSubScanID.getEngineIDInteger()), LogContext.context("Engine Scan ID", m_remoteScanID));
    }

    // public methods

    @Override
    public long getRemoteScanID() {
        return m_remoteScanID;
    }

    @Override
    public String getXLogFilename() {
        return m_xlogFilename;
    }

    @Override
    public String getControlLogFilename() {
        return m_engineControlLogFilename;
    }

    @Override
    public String getEngineScanLogFilename() {
        return m_engineScanLogFileName;
    }

    @Override
    public ARFResultManager getARFResultManager() {
        return m_arfResultManager;
    }

    @Override
    public IScanLogRetriever getScanLogRetriever() {
        return m_scanLogRetriever;
    }

    @Override
    public void consolidate() {
        // Stays stopped after an unrecoverable failure, even if the caller keeps polling.
        if (!m_shouldConsolidationContinue) { return; }

        long start = System.currentTimeMillis();
        try {
            m_contextLogHandler.debug(LOGGER, "Fetching scan log...");
            m_scanLogRetriever.fetchScanLog(this);
        } catch (Exception ex) {
            m_contextLogHandler.error(LOGGER, "Problem fetching scan log: ", ex);
        } finally {
            m_contextLogHandler.debug(LOGGER, LogMessageBuilder.log("Completed fetching scan log.").withDuration(start).toString());
        }

        start = System.currentTimeMillis();
        // It stays false if the fetch throws, so a failed fetch skips reading for this round.
        boolean mustReadXlog = false;
        try {
            m_contextLogHandler.debug(LOGGER, "Fetching scan xlog...");
            mustReadXlog = m_scanLogRetriever.fetchScanXlog(this);
        } catch (Exception ex) {

            m_contextLogHandler.error(LOGGER, "Problem fetching scan xlog: ", ex);

            // Both must hold. isPoolConsolidatable returns false in this class and in both
            // subclasses shown, so this branch does not fire for them.
            if (isExceptionUnrecoverable(ex) && isPoolConsolidatable()) {
                m_contextLogHandler.error(LOGGER, "An unrecoverable error occured. Stopping consolidation for this engine. Incomplete assets will not be flushed to the database.", ex);
                // Incomplete assets are marked before the flag is set, so the sub-ingestor's
                // assets are excluded even though consolidate will not run again.
                markIncompleteAssetsNotToBeFlushed();
                m_shouldConsolidationContinue = false;
            }
        } finally {
            m_contextLogHandler.debug(LOGGER, LogMessageBuilder.log("Completed fetching scan xlog.").withDuration(start).toString());
        }

        // With nothing new, ingesting and ARF fetching are skipped as well.
        if (!mustReadXlog) { return; }

        start = System.currentTimeMillis();
        try {
            m_contextLogHandler.debug(LOGGER, "Reading scan xlog...");
            readXLogs();
        } catch (ScanResultsImportException | IOException ex) {
            m_contextLogHandler.error(LOGGER, "Problem reading scan xlog: ", ex);
            return;
        } finally {
            m_contextLogHandler.debug(LOGGER, LogMessageBuilder.log("Completed reading scan xlog.").withDuration(start).toString());
        }

        start = System.currentTimeMillis();
        try {
            m_contextLogHandler.debug(LOGGER, "Ingesting scan xlog...");

            // Ingestion runs synchronously, and any Throwable, including an Error, is logged and
            // ends the round.
            new AdminSiloTask<Void>("scan-ingesting", getSiloID(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    m_ingestor.ingest();
                    return null;
                }
            }).runSynchronously();
        } catch (Throwable e) {
            m_contextLogHandler.error(LOGGER, "Problem ingesting scan xlog: ", e);
            return;
        } finally {
            m_contextLogHandler.debug(LOGGER, LogMessageBuilder.log("Completed ingesting scan xlog.").withDuration(start).toString());
        }

        start = System.currentTimeMillis();
        // ARF results are fetched only after a successful read and ingest, and only when ARF
        // persistence is enabled.
        if (isARFPersistenceEnabled()) {
            m_contextLogHandler.debug(LOGGER, "Retrieving ARF result...");
            try {
                m_scanLogRetriever.fetchARFResult(this);
            } catch (Throwable e) {
                m_contextLogHandler.error(LOGGER, "Problem fetching ARF results: ", e);
                return;
            } finally {
                m_contextLogHandler.debug(LOGGER, LogMessageBuilder.log("Completed retrieving ARF result.").withDuration(start).toString());
            }
        }
    }

    @Override
    public boolean isForLocalScan() {
        return (getScanLocationDescription().equals(LOCATION_DISCRIPTION_LOCAL));
    }

    @Override
    public void markIncompleteAssetsNotToBeFlushed() {
        m_aggregateIngestor.markIncompleteAssetsNotToBeFlushed(m_ingestor);
    }

    @Override
    public void fetchACESResult() {
        // consolidate does not call this, so ACES results are fetched only when a caller invokes
        // it directly.
        if (isACESLoggingEnabled()) {
            m_scanLogRetriever.fetchACESResult(this);
        }
    }

    // protected methods

    protected boolean isARFPersistenceEnabled() {
        return m_isARFPersistenceEnabled;
    }

    protected boolean isACESLoggingEnabled() {
        return m_isACESLoggingEnabled;
    }

    protected File getEngineTransactionLogFile() {
        // Each call resolves the file against the current scan directory.
        return new File(getScanDirectory(), m_xlogFilename);
    }

    protected File getEngineControlLogFile() {
        return new File(getScanDirectory(), m_engineControlLogFilename);
    }

    /**
     * LocalScanConsolidatable overrides this to return "local".
     */
    protected String getScanLocationDescription() {
        return LOCATION_DISCRIPTION_REMOTE;
    }

    // package methods

    void readXLogs() throws ScanResultsImportException, FileNotFoundException {
        // get input sources
        final File engineTransactionLogFile = getEngineTransactionLogFile();
        final File engineControlLogFile = getEngineControlLogFile();

        // A fresh input source over the same xlog and control log pair is built on every call.
        final TransactionLogFileInputSource inputSource = new TransactionLogFileInputSource(engineTransactionLogFile.toPath(), engineControlLogFile.toPath());

        try {
            new AdminSiloTask<Void>("incremental-results-import", getSiloID(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    ScanLogReader reader = null;
                    try {
                        // If the reader cannot be built, the IOException is wrapped and no offset
                        // changes.
                        reader = new ScanLogReader((ITransactionLogInputSource) inputSource, m_handler);
                    } catch (IOException e) {
                        // Failed to instantiate the ScanLogReader
                        throw new ScanResultsImportException(e);
                    }

                    try {
                        // Worked example: the offset starts at 0, so the reader seeks to 1. If
                        // readAll returns 120, that becomes the offset, and the next call seeks to
                        // 121.
                        m_recordNumOffset += 1;
                        reader.seek(m_recordNumOffset);
                        m_recordNumOffset = reader.readAll();
                        reader.close();
                    } catch (IOException e) {
                        // Failed to read the xlog
                        m_recordNumOffset = reader.getCurrentRecord();
                        reader.close();
                        throw e;
                    }

                    return null;
                }
            }).runSynchronously();
        } catch (Throwable e) {
            // Failed to import results
            throw new ScanResultsImportException(e);
        }
    }

    // private methods

    private ScanLogIngestor createEngineIngestor(IDataOriginFactory dataOriginFactory, IExecutiveScanLogIngestor aggregateIngestor, String logFilePrefix) throws IOException {
        // Get the directory where the databases are to be created
        File localDatabaseDir = new File(getScanDirectory(), logFilePrefix + SCAN_INDEX_SUFFIX);
        // An existing directory is reused. A plain file at that path, or a failed mkdirs, aborts
        // construction with an IOException.
        if (localDatabaseDir.exists()) {
            if (!localDatabaseDir.isDirectory()) {
                throw new IOException("A file exists in the directory path: " + localDatabaseDir.toString());
            }
        } else if (!localDatabaseDir.mkdirs()) {
            throw new IOException("Failed to create the database directory in the directory: " + localDatabaseDir.toString());
        }

        // get input sources
        final File engineTransactionLogFile = getEngineTransactionLogFile();
        final File engineControlLogFile = getEngineControlLogFile();

        // The sub-ingestor reads the same xlog pair as readXLogs and keeps its databases in the
        // index directory.
        return aggregateIngestor.createSubIngestor(dataOriginFactory,
                new TransactionLogFileInputSource(engineTransactionLogFile.toPath(), engineControlLogFile.toPath()), localDatabaseDir.toPath());
    }

    /**
    * @param ex
    * @return true if ex is of type RuntimeException and its message contains "is not authorized to access scan"
    */
    boolean isExceptionUnrecoverable(Exception ex) {
        // For example, a RuntimeException whose message contains "is not authorized to access
        // scan" gives true. An IOException with that text, or a null message, gives false.
        if (ex instanceof RuntimeException && ex.getMessage() != null && ex.getMessage().contains(UNAUTHORIZED_TEXT)) { return true; }
        return false;
    }

    /**
     * Package-private hook that gates stopping on unrecoverable errors; only a subclass in this
     * package can override it.
     */
    boolean isPoolConsolidatable() {
       return false;
    }

}
