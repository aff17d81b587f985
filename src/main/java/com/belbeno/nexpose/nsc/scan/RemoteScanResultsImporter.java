/*
 * Brings a remote scan engine's results into the local console and then cleans up, with the
 * injected scan manager doing every remote step. importResults runs five stages in a fixed order:
 * results import, portscans transfer, scan log archive, transaction log archive, and remote purge.
 * Only the first stage can fail the call: any Throwable there is logged and rethrown as
 * ScanResultsImportException, so none of the later stages run. Each later stage catches everything
 * and only logs a warning, so one failing stage never stops the stages after it.
 */
package com.belbeno.nexpose.nsc.scan;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.NSEScanContext;
import com.belbeno.nexpose.nsc.NSEScanManager;
import com.belbeno.nexpose.scan.ISiloScanContext;
import com.belbeno.nexpose.scan.SiloScanID;

import java.io.File;

public class RemoteScanResultsImporter
    extends BaseScanResultsImporter
{
    /**
     * Supplies the engine identity, the local scan directory and every remote transfer and purge
     * operation used by importResults.
     */
    protected NSEScanManager m_scanMgr;

    public RemoteScanResultsImporter(NSEScanManager scanMgr)
    {
        m_scanMgr = scanMgr;
    }

    @Override
    public void importResults(ISiloScanContext context)
        throws ScanResultsImportException
    {
        // The context must be an NSEScanContext; any other implementation throws
        // ClassCastException here, outside the try blocks, so it escapes unwrapped instead of as
        // ScanResultsImportException.
        NSEScanContext scanContext = (NSEScanContext)context;
        long remoteScanID = scanContext.getRemoteScanID();
        SiloScanID scanID = scanContext.getScanID();
        String engineName = m_scanMgr.getScanEngineName();
        int engineID = m_scanMgr.getScanEngineID();
        // This one directory is shared by the import, the portscans download, the scan log fetch
        // and the transaction log archive.
        File scanDir = m_scanMgr.getScanDir(scanID,context.getSiloID());
        // The three log tags are built once and appended to every log line below, so each message
        // can be traced to one engine, local scan and remote scan.
        String scanIDText = LogUtils.forScan(scanID);
        String remoteScanIDText =  LogUtils.forRemoteScan(remoteScanID);
        String engineText = LogUtils.forEngine(engineName, engineID);
        // get log file
        // launch XML import
        try {
            DEFAULT_LOGGER.info(LogUtils.format("Importing scan results from log file.",engineText,scanIDText,remoteScanIDText));
            
            // The import must return normally before the log ingestor is closed and cleaned up; if
            // it throws, both ingestor calls are skipped and the import fails.
            m_scanMgr.importScanResults(scanDir,scanID,remoteScanID); 
            
            //close and cleanup the scan log
            scanContext.getScanLogIngestor().close();
            scanContext.getScanLogIngestor().cleanUp();
        } catch(Throwable t) {
            DEFAULT_LOGGER.error(LogUtils.format("Problem importing scan results from log file.",engineText,scanIDText,remoteScanIDText),t);
            throw new ScanResultsImportException(t);
        }

        // get / import portscans.zip
        try {
            long startTime = System.currentTimeMillis();
            DEFAULT_LOGGER.info(LogUtils.format("Transferring portscans.",engineText,scanIDText,remoteScanIDText));
            m_scanMgr.getPortscansZip(scanDir,remoteScanID);
            DEFAULT_LOGGER.info(LogUtils.format("Transfer of portscans.zip succeeded.", engineText,scanIDText,remoteScanIDText, LogUtils.withTime(startTime)));
        } catch(Throwable t) {
            // don't fail on this
            DEFAULT_LOGGER.warn(LogUtils.format("Transfer of portscans failed.", engineText, scanIDText, remoteScanIDText));
        }

        // get / archive scan.log
        try {
            // Nested tries keep fetch and archive failures apart: the outer catch covers getting
            // the log, and the inner catch covers archiving it. A null or non-file result skips
            // archiving with no warning.
            File scanLog = m_scanMgr.getScanLog(scanDir,remoteScanID);
            // don't fail if we can't get the log archive
            try {
                if(scanLog!=null && scanLog.isFile()) {
                    long startTime = System.currentTimeMillis();
                    DEFAULT_LOGGER.info(LogUtils.format("Archiving scan log.", engineText, scanIDText, remoteScanIDText));
                    archiveScanLog(scanLog);
                    DEFAULT_LOGGER.info(LogUtils.format("Completed archiving scan log.", engineText, scanIDText, remoteScanIDText, LogUtils.withTime(startTime)));
                }
            } catch(Throwable t) {
                DEFAULT_LOGGER.warn(LogUtils.format("Archiving of scan log failed.", engineText, scanIDText, remoteScanIDText),t);
            }
        } catch(Throwable t) {
            // don't fail if we can't capture the log
            DEFAULT_LOGGER.warn(LogUtils.format("Transfer of scan log failed.", engineText, scanIDText, remoteScanIDText),t);
        }

        // get / archive scan.xlog
        try {
            long startTime = System.currentTimeMillis();
            DEFAULT_LOGGER.info(LogUtils.format("Archiving scan transaction log.",engineText,scanIDText, remoteScanIDText));
            // The same startTime is passed to the archiver and used for the elapsed time in the
            // completion message.
            archiveScanXLog(scanDir,startTime);
            DEFAULT_LOGGER.info(LogUtils.format("Completed archiving scan transaction log.", engineText, scanIDText, remoteScanIDText, LogUtils.withTime(startTime)));
        } catch(Throwable t) {
            // don't fail if the we can't capture the log
            DEFAULT_LOGGER.warn(LogUtils.format("Archiving of scan xlog failed.", engineText, scanIDText, remoteScanIDText),t);
        }
                    
        // try to purge remote scan results
        try {
            long startTime = System.currentTimeMillis();
            DEFAULT_LOGGER.info(LogUtils.format("Purging remote scan results.", engineText, scanIDText, remoteScanIDText));
            // Purging runs last, after every local copy has been attempted, and is keyed by the
            // local scan ID, not the remote one.
            m_scanMgr.scanPurgeResults(scanID);
            DEFAULT_LOGGER.info(LogUtils.format("Completed purging remote scan results.", engineText, scanIDText, remoteScanIDText, LogUtils.withTime(startTime)));
        } catch(Throwable t) {
            // don't fail if we can't purge results
            DEFAULT_LOGGER.warn(LogUtils.format("Purging results failed.",engineText,scanIDText,remoteScanIDText),t);
        }
    }
}
