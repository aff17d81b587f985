/*
 * Pulls a scan's output from its scan engine for consolidation: the extended and control logs, the
 * engine scan log, ARF result archives, ACES asset configuration files, and the scan status and
 * finish reason. Each engine call borrows a connection from a pool built in the constructor and
 * hands it back in a finally block. Log, xlog and status fetches retry once through the pool's
 * reconnect after an IOException. ACES retrieval checks that the remote directory exists, lists
 * it, walks each entry and downloads every file with its own borrowed connection. The xlog, scan
 * log and status fetches and close are synchronized on the instance; the ARF and ACES fetches are
 * not.
 */
package com.belbeno.nexpose.nsc.scan.consolidation;

import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.logging.handlers.ContextLogHandler;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.policy.arf.ARFResult;
import com.belbeno.nex.domain.policy.arf.ARFResultManager;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.NSEConnection;
import com.belbeno.nexpose.nsc.NSEConnectionPool;
import com.belbeno.nexpose.nsc.NSEFileSystemProvider;
import com.belbeno.nexpose.nsc.NSEPath;
import com.belbeno.nexpose.nsc.NSEScanManager;
import com.belbeno.nexpose.nsc.scan.lifecyclemonitor.IScanCompletionReporter;
import com.belbeno.nexpose.nse.NSEPathURI;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.multiengine.IScan;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represent the object which could be used to retrieve a scan log
 * and all related content from the engine.
 *
 */
public class ScanLogRetriever implements IScanLogRetriever, IScanCompletionReporter {
	/**
	 * The same value of 60 is passed to the pool both as its idle time and as its wait for a free
	 * connection.
	 */
	private static final int IDLE_TIME = 60;
	private final NSEScanManager m_nseScanManager;
	private final String m_scanLogRetrieverName;
	// This is the pool of connections used to retrieve the scan log
	private final NSEConnectionPool m_connPool;

	private static final Logger LOGGER = LoggerFactory.getLogger(ScanLogRetriever.class);
	private final ContextLogHandler m_contextLogHandler;
	private final LogContext m_engineIDContext;
	private final LogContext m_engineNameContext;
	
	/**
	 * Becomes the start of each downloaded ACES file name, which is this prefix, a dot and the
	 * remote file's own name.
	 */
	private static final String ACES_FILENAME_PREFIX_FORMAT = "engine-%s.engine_scan-%s"; //e.g. engine-7.engine_scan-1002

	/**
	 * Construct a scan log retriever to get a scan log and related content from the engine.
	 *
	 * @param nseScanManager The {@link NSEScanManager} this scan log retriever will retrieve scan log and related content from
	 */
	public ScanLogRetriever(NSEScanManager nseScanManager) {
		m_nseScanManager = nseScanManager;
		// For an engine named "east" this gives "engine-east-scan-log-retriever", which also
		// labels the connection pool.
		m_scanLogRetrieverName = "engine-" + m_nseScanManager.getScanEngineName() + "-scan-log-retriever";
		m_connPool = new NSEConnectionPool(m_nseScanManager, IDLE_TIME, m_scanLogRetrieverName);
		m_connPool.activateFloodRequestControl(1);
		m_connPool.setWaitForConnection(IDLE_TIME);
		// The engine ID and name contexts are given to the context handler so its log lines carry
		// them, and are reused in the ARF and ACES error messages written to the default logger.
		m_engineIDContext = EngineID.engineIDContext(m_nseScanManager.getEngineID());
		m_engineNameContext = LogContext.context("Engine Name", m_nseScanManager.getScanEngineName());
		m_contextLogHandler = new ContextLogHandler(m_engineIDContext, m_engineNameContext);
	}

	public String getScanLogRetrieverName() {
		return m_scanLogRetrieverName;
	}

	public NSEConnectionPool getConnectionPool() {
		return m_connPool;
	}

	/**
	 * Synchronized, so closing the pool cannot interleave with the synchronized fetch methods.
	 */
	public synchronized void close() {
		m_connPool.close();
	}


	/**
	 * @see com.belbeno.nexpose.nsc.scan.consolidation.IScanLogRetriever#fetchScanXlog(com.belbeno.nexpose.nsc.scan.consolidation.IScanConsolidatable)
	 */
	@Override
	public synchronized boolean fetchScanXlog(IScanConsolidatable scan) throws IOException {
		// Both files are written into the scan's local directory under the names the scan
		// supplies.
		File scanDir = scan.getScanDirectory();

		String xLogFileName = scan.getXLogFilename();
		String controlLogFileName = scan.getControlLogFilename();

		File xLogFile = new File(scanDir, xLogFileName );
		File controlLogFile = new File(scanDir, controlLogFileName );

		long size = 0;

		// A null connection means borrowing failed, so the method reports no logs with false
		// instead of throwing.
		NSEConnection conn = getConnection();

		// If the connection could not be made then log it and move on
		if (conn == null) {
			m_contextLogHandler.debug(LOGGER, "Problem connecting to the engine, skipping content consolidation.");

			return false;
		} //endif

		try {
			// Only one retry is made: if the call after reconnect also throws, the IOException
			// reaches the caller, but the finally block still returns the connection.
			size = conn.retrieveScanXLogs(scan.getRemoteScanID(), xLogFile, controlLogFile);
		}
		catch (IOException ioe) {
			// conn is replaced with the reconnected connection, so the finally block returns that
			// one to the pool and not the failed one.
			conn = m_connPool.reconnect(conn, ioe);
			size = conn.retrieveScanXLogs(scan.getRemoteScanID(), xLogFile, controlLogFile);
		}
		finally {
			m_connPool.returnConnection(conn);
		}
		// True only for a positive retrieved size, so a retrieval that reports 0 bytes counts as
		// no logs.
		if (size > 0) return true;
		else return false;
	}

    /**
	 * @see com.belbeno.nexpose.nsc.scan.consolidation.IScanLogRetriever#fetchScanLog(com.belbeno.nexpose.nsc.scan.consolidation.IScanConsolidatable)
	 */
	@Override
	public synchronized void fetchScanLog(IScanConsolidatable scan) throws IOException {
		NSEConnection conn = getConnection();

		// If the connection could not be made then log it and move on
		if (conn == null) {
			m_contextLogHandler.debug(LOGGER, "Problem connecting to the engine, skipping content consolidation.");
			return;
		} //endif

		File scanDir = scan.getScanDirectory();
		String scanLogFileName = scan.getEngineScanLogFilename();

		// Uses the same single-retry pattern as fetchScanXlog, but there is no result value, so
		// success is only the absence of an exception.
		try {
			conn.getScanLogFromEngine(scanDir, scan.getRemoteScanID(), scanLogFileName);
		}
		catch (IOException ioe) {
			// If there are connection problems, reconnect and retry once
			conn = m_connPool.reconnect(conn, ioe);
			conn.getScanLogFromEngine(scanDir, scan.getRemoteScanID(), scanLogFileName);
		}
		finally {
			m_connPool.returnConnection(conn);
		}
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.consolidation.IScanLogRetriever#fetchARFResult(com.belbeno.nexpose.nsc.scan.consolidation.IScanConsolidatable)
	 */
	@Override
	public void fetchARFResult(final IScanConsolidatable scan) {
		final ARFResultManager arfResultManager = scan.getARFResultManager();
		File scanDirectory = scan.getScanDirectory();
		// this let us assess if an ARF result is available and get the file
		final ScanID scanID = scan.getScanID();
		long remoteScanID = scan.getRemoteScanID();
		final SiloID siloID = scan.getSiloID();
		// When the manager has no result, the method returns before any connection is borrowed.
		final ARFResult arfResult = arfResultManager.getResult();
		if (arfResult == null) {
			//no ARF results
			return;
		}
		// there are ARF results
		NSEConnection conn = getConnection();
		// If the connection could not be made then log it and move on
		if (conn == null) {
			m_contextLogHandler.debug(LOGGER, "Problem connecting to the engine, skipping content consolidation.");
			return;
		} //endif
		try {
			m_contextLogHandler.trace(LOGGER, "in importIncrementalARFResults");
			// The ARF archive is downloaded into the scan directory, and the returned local file
			// is used for both the import and the purge.
			final File arfResultFile = conn.arfResultZip(scanDirectory, remoteScanID, arfResult.getFile());
			try {
				// The import runs synchronously as an admin task in the scan's silo. Any Throwable
				// is only logged, so the purge below still runs after a failed import.
				new AdminSiloTask("ARF-results-importing", siloID, new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						arfResultManager.addARFResultsFile(
							arfResult.getNodeID(),
							scanID,
							arfResultFile
						);
						return null;
					}
				}).runSynchronously();
			} catch (Throwable t) {
				LoggerConstants.DEFAULT_LOGGER.error(
					LogMessageBuilder.log("Problem consolidating ARF results: ")
						.with(
							m_engineIDContext,
							m_engineNameContext,
							ScanID.scanIDContext(scanID),
							SiloID.siloIDContext(siloID)
						).toString() + t.getMessage(),
					t
				);
			}
			// The engine's copy is purged once the download succeeds, whatever the import's
			// outcome. A download IOException jumps past it to the catch.
			conn.scanPurgeARFResult(remoteScanID, arfResultFile);
		} catch (IOException ioe) {
			// IOExceptions from the download or the purge are logged with engine, scan and silo
			// context and are not rethrown, so this method never reports failure to its caller.
			LoggerConstants.DEFAULT_LOGGER.error(
				LogMessageBuilder.log("Problem retriving ARF results: ")
					.with(
						m_engineIDContext,
						m_engineNameContext,
						ScanID.scanIDContext(scanID),
						SiloID.siloIDContext(siloID)
					).toString() + ioe.getMessage(),
				ioe
			);
		} finally {
			m_contextLogHandler.trace(LOGGER, "out importIncrementalARFResults");
			m_connPool.returnConnection(conn);
		}

	}

	@Override
	public void fetchACESResult(IScanConsolidatable scan) {
		long remoteScanID = scan.getRemoteScanID();
        boolean directoryExists;
        try {
            // A missing directory or a failed check ends the method before any listing or
            // connection use. Failures are logged, not thrown.
            directoryExists = doesACESDirectoryExist(remoteScanID);
            if (!directoryExists) {
                return;
            }
        } catch (Throwable t) {
        	m_contextLogHandler.error(LOGGER, LogMessageBuilder.log("Unable to check the existence of the ACES directory.")
						.with(
							ScanID.scanIDContext(scan.getScanID()),
							SiloID.siloIDContext(scan.getSiloID())
						).toString(), t);
            return;
        }
        // try-with-resources closes the directory stream returned by listACESDirectory even if a
        // walk throws.
        try (DirectoryStream<Path> acesDirectoryList = listACESDirectory(remoteScanID)) {
            for (Path path : acesDirectoryList) {

                // Each listed entry is walked recursively, and only files reach visitFile. Every
                // file is processed independently and the walk always continues.
                Files.walkFileTree(path, new SimpleFileVisitor<Path> () {
                    public FileVisitResult visitFile(Path file,
                            BasicFileAttributes attrs) throws IOException {
                        String fileName = file.getFileName().toString();
                        long startTime = System.currentTimeMillis();
                        m_contextLogHandler.debug(LOGGER, String.format("Retrieving asset config results file %s.", fileName));
                        try {
                        	NSEPath nseFilePath = NSEFileSystemProvider.toNSEPath(file);
                        	// move to the ACES results sub directory
                        	// structure of the file path: parts[0]/parts[1]/.../<ACES root>/.../part[n]
                        	final String acesRoot =  NSEPathURI.Resource.ACESRESULT.getName();
                        	String retrievedContentRoot;
                        	int fileIndex = 0;
                        	// Searches the path's name elements for the first one equal to the
                        	// ACES resource name. fileIndex stops at that element, or equals the
                        	// name count if none matches.
                        	for (; fileIndex < nseFilePath.getNameCount(); fileIndex++) {
                        		retrievedContentRoot = nseFilePath.getName(fileIndex).getFileName().toString();
                        		if (acesRoot.equals(retrievedContentRoot)) {
                        			break;
                        		}
                        	}
                        	// A file outside the expected root is skipped with a warning rather
                        	// than ending the walk.
                        	if (fileIndex >= nseFilePath.getNameCount()) {
                        		m_contextLogHandler.warn(LOGGER, String.format("Fetching asset config results file failed, the file path is not in an expected asset config direcotry: %s.", file.toString()));
                        		return FileVisitResult.CONTINUE;
                        	}
                        	Path acesFilePath = nseFilePath.subpath(fileIndex + 1, nseFilePath.getNameCount());
                        	// Use the new ACES result retrieval URI to download the component Asset Configuration files
                        	fetchIndividualACESFile(scan, acesFilePath);
                        } catch (Throwable t) {
                            // A failure on one file is logged and the remaining files are still
                            // fetched.
                            m_contextLogHandler.warn(LOGGER, String.format("Fetching asset config results file %s failed: ", fileName), t);
                        } finally {
                            m_contextLogHandler.debug(LOGGER,
                                    LogMessageBuilder.log(String.format("Completed retrieving asset config results file %s.", fileName))
                                            .withDuration(startTime).toString());
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        } catch (Throwable t) {
        	// A listing or walk failure stops retrieval of the remaining files. Files already
        	// downloaded stay in the scan directory.
        	m_contextLogHandler.error(LOGGER, LogMessageBuilder.log("Unable to retrieve the file list under the ACES directory.")
					.with(
						ScanID.scanIDContext(scan.getScanID()),
						SiloID.siloIDContext(scan.getSiloID())
					).toString(), t);
            return;
        }
	}

	@Override
	public byte getScanStatus(IScan scan) throws IOException, RuntimeException {
		if ( !( scan instanceof IScanConsolidatable ) ) {
			m_contextLogHandler.error(LOGGER, LogMessageBuilder.log("Unable to retrieve scan status for non-consolidatable scan.")
					.with(
						ScanID.scanIDContext(scan.getScanID()),
						SiloID.siloIDContext(scan.getSiloID())
					).toString());
			// Non-consolidatable scans get the status byte 4 without the engine being contacted.
			return 4;
		}
		// The engine is asked about the remote scan ID, not the console scan ID.
		return fetchScanStatus( ( (IScanConsolidatable) scan ).getRemoteScanID() );
	}

	@Override
	public String getScanFinishReason(IScan scan) throws IOException, RuntimeException {
		String finishReason = null;
		if(!(scan instanceof IScanConsolidatable)){
			m_contextLogHandler.error(LOGGER, LogMessageBuilder.log("Unable to retrieve scan finish reason for non-consolidatable scan.")
					.with(
						ScanID.scanIDContext(scan.getScanID()),
						SiloID.siloIDContext(scan.getSiloID())
					).toString());
			// A fixed message is returned here instead of null, so callers see a reason even for
			// mismatched scans.
			return "The scan is incompatible with the scan manager it is assigned to";
		}
		long remoteScanId = ((IScanConsolidatable)scan).getRemoteScanID();
		// Statistics are looked up with a ScanID built from the remote scan ID. If none are found
		// the reason stays null.
		ScanStatistics stats = m_nseScanManager.getEngineScanStatistics(new ScanID(remoteScanId));
		if (stats != null)
			finishReason = stats.finishReason();
		return finishReason;
	}


	private synchronized byte fetchScanStatus(long remoteScanID) throws IOException {
		NSEConnection conn = getConnection();
		// Borrowing is attempted twice. If both fail an IOException naming the engine is thrown,
		// unlike the other fetches, which just return.
		if (conn == null) {
			conn = getConnection();
			if (conn == null ) {
				m_contextLogHandler.debug(LOGGER, "Problem connecting to the engine.");
				throw new IOException("{" + m_nseScanManager.getScanEngineName() + "}: Problem connecting to the engine.");
			} //endif
		} //endif

		try {
			// The same single reconnect-and-retry as the log fetches. A second IOException
			// propagates after the connection is returned.
			return conn.getScanStatus(remoteScanID);
		}
		catch (IOException ioe) {
			conn = m_connPool.reconnect(conn, ioe);
			return conn.getScanStatus(remoteScanID);
		}
		finally {
			m_connPool.returnConnection(conn);
		}
	}


	/**
	 * Borrows a connection to the engine of interest to this retriever instance from its assigned pool
	 *
	 * @return The connection to the engine of interest, or null if none could be obtained.
	 */
	NSEConnection getConnection() {
		NSEConnection conn = null;

		// Check for a removal in progress
		if (m_connPool == null) {
			m_contextLogHandler.debug(LOGGER, "The engine is being removed from the console, skipping content consolidation.");
			return null;
		} //endif

    	// Grab the connection from the pool
		try {
			// A borrow IOException is turned into null, which every caller checks before using the
			// connection.
			conn = m_connPool.borrowConnection();
		} catch (IOException e) {
			m_contextLogHandler.debug(LOGGER, "Problem connecting to the engine, skipping content consolidation.");
			return null;
		}

    	return conn;
	}

	void fetchIndividualACESFile(IScanConsolidatable scan, Path acesPath) {

        // Each ACES file borrows its own connection and returns it before the walk moves on to the
        // next file.
        final NSEConnection conn = getConnection();

        // If the connection could not be made then log it and move on
        if (conn == null) {
            m_contextLogHandler.debug(LOGGER, "Problem connecting to the engine, skipping asset config results retrieval.");
            return;
        } //endif

        File scanDirectory = scan.getScanDirectory();
        ScanID scanID = scan.getScanID();
        long remoteScanID = scan.getRemoteScanID();
        SiloID siloID = scan.getSiloID();
        String filePrefix = String.format(ACES_FILENAME_PREFIX_FORMAT,
                m_nseScanManager.getScanEngineID(), remoteScanID);
        try {
            m_contextLogHandler.trace(LOGGER, "in importACESResults");
            // The file goes into the scan directory under prefix.name. Engine ID 7, remote scan
            // 1002 and results.xml give engine-7.engine_scan-1002.results.xml. Only the last name
            // element is used, so files from different subfolders share one flat directory.
            conn.acesResultFile(scanDirectory.toPath(), remoteScanID, acesPath,
                    String.format("%s.%s", filePrefix, acesPath.getFileName().toString()));
        } catch (IOException ioe) {
            // Download failures are logged and swallowed, so the caller's walk carries on.
            LoggerConstants.DEFAULT_LOGGER.error(
                    LogMessageBuilder.log("Problem retriving asset config results: ")
                            .with(
                                    m_engineIDContext,
                                    m_engineNameContext,
                                    ScanID.scanIDContext(scanID),
                                    SiloID.siloIDContext(siloID)
                                    ).toString() + ioe.getMessage(),
                    ioe
                    );
        } finally {
            m_contextLogHandler.trace(LOGGER, "out importACESResults");
            // Goes through getConnectionPool, which is the same pool the connection was borrowed
            // from.
            getConnectionPool().returnConnection(conn);
        }
	}

	boolean doesACESDirectoryExist(long remoteScanID) throws IOException {
        Map<String, String> uriParams = new HashMap<>();
        // The remote scan ID is sent as its decimal string under the "scan" parameter, matching
        // listACESDirectory.
        uriParams.put("scan", String.valueOf(remoteScanID));
        return m_nseScanManager.checkResourceExistence(NSEPathURI.Resource.ACESRESULT, uriParams);
	}

	DirectoryStream<Path> listACESDirectory(long remoteScanID) throws IOException {
		Map<String, String> uriParams = new HashMap<>();
		uriParams.put("scan", String.valueOf(remoteScanID));
		// The returned stream must be closed by the caller, as fetchACESResult does with
		// try-with-resources.
		return m_nseScanManager.listResourceDirecotry(NSEPathURI.Resource.ACESRESULT, uriParams);
	}
}
