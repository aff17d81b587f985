/*
 * Turns the spool directory of a finished local scan into stored results, then clears the scan's
 * status record. importResults finds the scan directory and log through the ScanManager, archives
 * the scan log when it exists as a file, archives the transaction log, stores the per-node ARF
 * result files and finally removes the status result, timing and logging each step. An IOException
 * from the archiving steps is rethrown as ScanResultsImportException and skips every later step.
 * storeARFResults catches and logs its own failures, so an ARF problem never prevents the status
 * removal.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.net.NetUtils;
import com.belbeno.nex.domain.policy.arf.ARFRepository;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.assets.AssetRepository;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.scan.ISiloScanContext;
import com.belbeno.nexpose.scan.ScanManager;
import com.belbeno.scan.log.id.ScanNodeIDType;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;

/**
 * Imports the scan results from a local scan.
 *
 */
public class LocalScanResultsImporter extends BaseScanResultsImporter
{
    /**
     * Set once by the constructor, which rejects null; used to find the scan's directory and log
     * and to remove its status result.
     */
    private ScanManager m_scanManager = null;
    
    /**
     * Creates a new local scan results importer using the scan manager provided.
     *
     * @param scanManager the scan manager that manages the local scan files
     */
    public LocalScanResultsImporter(ScanManager scanManager)
    {
        Objects.requireNonNull(scanManager, "The scan manager must not be null.");
        
        m_scanManager = scanManager;
    }

    @Override
    public void importResults(ISiloScanContext scanContext) throws ScanResultsImportException
    {
        try
        {
            // The spool directory and the log are both looked up by the scan's ID; the log file
            // may be missing, which is checked before it is archived.
            File scanSpoolDir = m_scanManager.getScanDir(scanContext.getScanID());

            File scanLog = m_scanManager.getScanLog(scanContext.getScanID());
            // A missing scan log is skipped without error, but the transaction log below has no
            // such check and is archived every time.
            if(scanLog.isFile())
            {
                long importLogStartTime = System.currentTimeMillis();
                LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Archiving scan log.", 
                        LogUtils.forScan(scanContext.getScanID())));
                archiveScanLog(scanLog);
                LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed archiving scan log.",
                        LogUtils.forScan(scanContext.getScanID()), LogUtils.withTime(importLogStartTime)));
            }

            long importTLogStartTime = System.currentTimeMillis();
            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Archiving scan transaction log.",
                    LogUtils.forScan(scanContext.getScanID())));
            archiveScanXLog(scanSpoolDir, importTLogStartTime);
            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed archiving scan transaction log.",
                    LogUtils.forScan(scanContext.getScanID()), LogUtils.withTime(importTLogStartTime)));

            long importARFStartTime = System.currentTimeMillis();
            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Storing node ARF results",
                    LogUtils.forScan(scanContext.getScanID())));
            // This step never throws, because failures are logged inside it, so the status removal
            // below still runs after an ARF problem.
            storeARFResults(scanSpoolDir, scanContext.getScanID(), scanContext.getSiloID());
            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed storing node ARF results",
                    LogUtils.forScan(scanContext.getScanID()),
                    LogUtils.withTime(importARFStartTime)));

            // Reached only when none of the steps above threw an IOException, so a failed archive
            // leaves the status result in place.
            m_scanManager.removeScanStatusResult(scanContext.getScanID());
        }
        catch (IOException e)
        {
            // Callers see only ScanResultsImportException, with the IOException kept as its cause.
            throw new ScanResultsImportException(e);
        }
    }
    
    /**
     * Stores the ARF result files in the spool directory for the nodes which had data files.
     *
     * @param scanSpoolDir the spool directory of the scan
     * @param scanID the scan ID
     * @param siloID the scan's silo ID 
     */
    private void storeARFResults(final File scanSpoolDir, final ScanID scanID, final SiloID siloID)
    {
        // Any Throwable from building or running the task is caught at the bottom and logged as a
        // warning, so ARF storage problems never reach importResults.
        try
        {
            // Runs as an admin task for the scan's silo and waits for it to finish, so the ARF
            // files are registered before importResults goes on to remove the status result.
            new AdminSiloTask("local-scan-arf-import", siloID, new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    File resultsDir = new File(scanSpoolDir, "results");
                    // A scan that produced no results directory stores nothing, and this is not
                    // treated as an error.
                    if(!resultsDir.exists())
                    {
                        return null;
                    }
                    
                    ARFRepository arfRepository = NSCAvoidUsingMeBeanProvider.getARFRepository();
                    AssetRepository assetRepository = NexsharedAvoidUsingMeBeanProvider.getAssetRepository();
                    
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(resultsDir.toPath()))
                    {
                        for(Path resultFilePath : stream)
                        {
                            String nodeIdentifier = FilenameUtils.removeExtension(resultFilePath.getFileName().toString());
                            ScanNodeIDType nodeIDType;
                            if(NetUtils.isValidIPAddress(nodeIdentifier))
                            {
                                nodeIDType = ScanNodeIDType.NODE_TYPE_IP4;
                            }
                            else
                            {
                                nodeIDType = ScanNodeIDType.NODE_TYPE_NAME;
                            }
                            
                            try
                            {
                                // Each file is registered, by its canonical path, against the node
                                // ID that the asset repository maps to this scan, identifier type
                                // and identifier.
                                arfRepository.addARFResultsFile(
                                        assetRepository.getNodeIDForScanNode(scanID, nodeIDType, nodeIdentifier),
                                        scanID,
                                        resultFilePath.toFile().getCanonicalFile());
                            }
                            catch (IOException io)
                            {
                                // An IOException skips only this file and the loop goes on. Any
                                // other exception leaves call(), ends the loop for all remaining
                                // files and is logged by the outer catch.
                                LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Unable to store ARF results for Asset: {}", 
                                            LogUtils.forScan(scanID)), 
                                        nodeIdentifier, io);
                            }
                        }
                    }

                    return null;
                }
            }).runSynchronously();
        }
        catch (Throwable t)
        {
            LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Unable to store scan ARF results.",
                    LogUtils.forScan(scanID)), t);
        }
    }
}
