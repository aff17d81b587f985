package com.belbeno.nexpose.nsc.scan;

import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.scan.consolidation.IScanConsolidationManager;
import com.belbeno.nexpose.scan.ISiloScanContext;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Objects;

/**
 * Archives and cleans up the results of scan pool scans at the conclusion of a scan.
 */
public class ScanPoolScanResultsImporter extends BaseScanResultsImporter
{
	private final IScanConsolidationManager m_consolidationManager;

	/**
	 * Example: "engine.12.scan.xlog" matches, and the group captures "12". Index directories look
	 * like "engine.12-scan-index".
	 */
	private static final String TEMP_XLOG_FILE_PATTERN = ".*\\.([0-9]+)\\.scan\\.xlog";

	private static final String TEMP_INDEX_FILE_PATTERN = ".*\\.([0-9]+)\\-scan-index";

	public ScanPoolScanResultsImporter(IScanConsolidationManager consolidationManager) {
		m_consolidationManager = consolidationManager;
		Objects.requireNonNull(m_consolidationManager, "The consolidationManager cannot be null.");
	}

	/**
	 * Each archiving step is tried on its own. A failed step is logged and the next one still
	 * runs.
	 */
	public static void cleanUpScanResults(ScanID scanID, File scanDir, File scanLog) {
		String scanIdForLogs = LogUtils.forScan(scanID);

		try {
			long start = System.currentTimeMillis();
			LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Archiving scan logs.", scanIdForLogs));
			archiveScanLogs(scanDir);
			LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed archiving scan logs.", scanIdForLogs, LogUtils.withTime(start)));
		} catch (IOException ex) {
			LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Archiving of scan log failed.", scanIdForLogs), ex);
		}

		try {
			long start = System.currentTimeMillis();
			LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Archiving scan transaction log.", scanIdForLogs));
			archiveAllEngineXlogs(scanDir, start);
			LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed archiving scan transaction log.", scanIdForLogs, LogUtils.withTime(start)));
		} catch (IOException ex) {
			LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Archiving of scan log failed.", scanIdForLogs), ex);
		}

		try {
			archiveACESResults(scanDir.toPath());
		}
		catch (IOException ex) {
			LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Archiving of ACES result failed.", scanIdForLogs), ex);
		}

		// clean up any index files
		File[] files = scanDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Only directories match here; plain files with this name pattern are kept.
				return  file.isDirectory() && file.getName().matches(TEMP_INDEX_FILE_PATTERN);
			}
		});
		for (File file : files) {
			IOTools.rmdir(file);
		}
	}

	@Override
	public void importResults(ISiloScanContext context) throws ScanResultsImportException {
		File scanDir = m_consolidationManager.getScanDir();
		ScanID scanID = context.getScanID();

		// Stays null if the lookup fails, and cleanup still runs.
		File scanLog = null;
		try {
			scanLog = m_consolidationManager.getScanLog();
		} catch (IOException ex) {
			LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Can not get the scan log.", LogUtils.forScan(scanID)), ex);
		}

		cleanUpScanResults(scanID, scanDir, scanLog);

	}

	/**
	 * Archives all engine transaction logs into the scan directory, starting with the given time as the file name.
	 * @param scanDir the scan directory to check for engine logs.
	 * @param time the value for the first file's name.
	 * @throws IOException if something terrible went wrong.
	 */
	private static void archiveAllEngineXlogs(File scanDir, long time) throws IOException {
		// Find all the xlog files for this scan
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().matches(TEMP_XLOG_FILE_PATTERN);
			}
		};

		// Starts at the given time and rises by one per matched file, so every archive in a run
		// gets a distinct number.
		long id = time;
		for (File xlogFile : scanDir.listFiles(fileFilter)) {
			File xlogCtlFile = new File(scanDir, xlogFile.getName() + ".ctl");
			// A missing control file stops the whole loop. Later xlogs in the listing are left
			// unarchived.
			if (!xlogCtlFile.exists()) {
				LoggerConstants.DEFAULT_LOGGER.warn("Could not find files {}. Not compressing.", xlogFile, xlogCtlFile);
				return;
			}

			// With id 1000, "a.3.scan.xlog" becomes "a.3.scan.1000.xlog.gz", and its control file
			// becomes "a.3.scan.1000.xlog.ctl.gz". Only the first "xlog" in the name is replaced.
			File destination = new File(scanDir, xlogFile.getName().replaceFirst("xlog", String.valueOf(id)) + ".xlog.gz");
			// This file should not exist, but go through the motions anyway
			if (destination.createNewFile()) {
				File ctlDestination = new File(scanDir, xlogCtlFile.getName().replaceFirst("xlog.ctl", String.valueOf(id)) + ".xlog.ctl.gz");

				// If the control target could not be created, delete it and try once more.
				if (!ctlDestination.createNewFile()) {
					// If the second attempt also fails, the data destination is removed too before
					// throwing.
					ctlDestination.delete();
					if (!ctlDestination.createNewFile()) {
						destination.delete();

						throw new IOException("Could not create new file " + ctlDestination);
					}
				}

				LoggerConstants.DEFAULT_LOGGER.debug("Archiving imported " + xlogFile + " to " + destination + '.');
				IOTools.gzipFile(xlogFile, destination, true);
				IOTools.gzipFile(xlogCtlFile, ctlDestination, true);
			}

			++id;
		}
	}
}
