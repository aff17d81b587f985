/*
 * Runs one active sync ingestion as a callable task and turns how it ended into a scan status, a
 * scan event and an importer notification. stopScan and pauseScan, called from outside, record the
 * operator, set a flag and call the ingestor's stop. After ingest returns, call reads those flags
 * to choose the stopped, paused or completed path. A throw from ingest or the ingestor's close
 * takes the failure path instead, and the assessment listener is closed in every case.
 */
package com.belbeno.nexpose.nsc.scan.activesync;

import com.belbeno.ingestor.asset.assessment.IResumableAssetAssessmentListener;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.scan.ConsoleScanImportScanContext;
import com.belbeno.nexpose.nsc.scan.ConsoleScanImporter;
import com.belbeno.nexpose.nsc.scan.IConsoleScanTask;
import com.belbeno.nexpose.nsc.scan.log.ScanEventDatabaseHandler;
import com.belbeno.nexpose.scan.SiloScanID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveSyncConsoleScanTask implements IConsoleScanTask {
    private ConsoleScanImportScanContext m_activeSyncScanContext;
    private ActiveSyncIngestor m_activeSyncIngestor;
    private ScanEventDatabaseHandler m_scanEventHandler;
    private ConsoleScanImporter m_importer;
    private IResumableAssetAssessmentListener m_ingestorListener;
    /**
     * call checks this flag before m_isPaused, so if both were set the scan is reported as
     * stopped.
     */
    private boolean m_isStopped = false;
    private boolean m_isPaused = false;
    /**
     * Stays empty unless stopScan or pauseScan ran, and is passed unchanged to the scan event
     * handler.
     */
    private String m_interruptedBy = "";
    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveSyncConsoleScanTask.class);

    public ActiveSyncConsoleScanTask(ConsoleScanImportScanContext activeSyncScanContext,
                               ActiveSyncIngestor activeSyncIngestor,
                               ScanEventDatabaseHandler scanEventHandler,
                               ConsoleScanImporter importer,
                               IResumableAssetAssessmentListener ingestorListener)
    {
        m_activeSyncScanContext = activeSyncScanContext;
        m_activeSyncIngestor = activeSyncIngestor;
        m_scanEventHandler = scanEventHandler;
        m_importer = importer;
        m_ingestorListener = ingestorListener;
    }

    @Override
    public Void call() throws Exception
    {
        SiloScanID scanID = (SiloScanID)m_activeSyncScanContext.getScanID();

        // Try-with-resources closes the ingestor as soon as the block ends, so it is already
        // closed when the catch or finally block runs.
        try (ActiveSyncIngestor m_activeSyncIngestor = this.m_activeSyncIngestor){
            m_activeSyncIngestor.ingest();
            if(m_isStopped)
            {
                m_activeSyncScanContext.setStatus((byte) 3);
                m_scanEventHandler.scanStop(m_interruptedBy);
                // A stop is reported to the importer through the same fireScanFail call used for
                // errors; only status 3 and the scanStop event set it apart.
                m_importer.fireScanFail(scanID, m_activeSyncScanContext);
            }
            else if (m_isPaused) {
                m_activeSyncScanContext.setStatus((byte) 5);
                m_scanEventHandler.scanPause(m_interruptedBy);
                m_importer.fireScanPause(scanID, m_activeSyncScanContext);
            }
            else {
                m_activeSyncScanContext.setStatus((byte) 2);
                m_scanEventHandler.scanComplete();
                m_importer.fireScanComplete(scanID, m_activeSyncScanContext);
            }
        }
        catch (Throwable e) {
            LOGGER.error(LogUtils.format("Detected an issue retrieving assets from active sync.",
                    LogUtils.forScan(scanID)),
                    e);

            m_activeSyncScanContext.setStatus((byte) 4);
            m_scanEventHandler.scanFail("Detected an issue retrieving assets from active sync: " + e.getMessage());
            m_importer.fireScanFail(scanID, m_activeSyncScanContext);
        }
        finally {
            // Runs on every path, including after a failure.
            m_ingestorListener.close();
        }

        return null;
    }

    /**
     * Indicates whether this task can be paused or stopped
     *
     * @return can pause or stop
     */
    @Override
    public boolean canStop() {
        return m_activeSyncIngestor.canStop();
    }

    /**
     * Stop this task.
     */
    @Override
    public void stopScan(String operator)  {
        m_interruptedBy = operator;
        m_isStopped = true;
        m_activeSyncIngestor.stop();
    }

    /**
     * Pause this task.
     */
    @Override
    public void pauseScan(String operator) {
        // Pausing stops the ingestor the same way stopScan does; only the flag that call checks
        // differs.
        m_interruptedBy = operator;
        m_isPaused = true;
        m_activeSyncIngestor.stop();
    }
}
