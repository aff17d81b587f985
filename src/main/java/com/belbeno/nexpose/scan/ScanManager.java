// Stand-in for the scan manager of the local scan engine (a whole engine, not rebuilt here): see the class comment.
package com.belbeno.nexpose.scan;

import com.belbeno.editions.LicensedOption;
import com.belbeno.log.ILogSink;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.engine.IEngineInfo;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.scan.log.ScanDirectoryService;
import com.belbeno.scan.ingestor.MonitorableAssetAssessmentIngestor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Stand-in for the scan manager of the local scan engine. It keeps the directories, logs and
 * status results of the local engine's scans and tells its scan hooks of the offline scans that the
 * console imports through it; it launches no scans: the engine that would run them is not part of
 * this build, so each launch is refused.
 */
public class ScanManager implements IScanManager
{
    /** The name of the local engine. */
    private static final String ENGINE_NAME = "Local scan engine";

    private static final ScanManager ms_instance = new ScanManager();

    private final List<IScanHook> m_scanHooks = new CopyOnWriteArrayList<>();
    private final Map<ScanID, OfflineScanContext> m_scans = new ConcurrentHashMap<>();
    private final Map<ScanID, Byte> m_scanStatusResults = new ConcurrentHashMap<>();
    private volatile File m_rootDir;

    /**
     * @return the scan manager of the local engine.
     */
    public static ScanManager getInstance()
    {
        return ms_instance;
    }

    /**
     * Sets the directory of the local engine, which holds the scans directory.
     */
    public void setRootDir(File rootDir)
    {
        m_rootDir = rootDir;
    }

    @Override
    public void addScanHook(IScanHook scanHook)
    {
        m_scanHooks.add(scanHook);
    }

    @Override
    public void removeScanHook(IScanHook scanHook)
    {
        m_scanHooks.remove(scanHook);
    }

    /**
     * @return the hooks that are told of the local engine's scans.
     */
    List<IScanHook> getScanHooks()
    {
        return m_scanHooks;
    }

    @Override
    public int getScanEngineCount()
    {
        return 1;
    }

    @Override
    public String getScanEngineName()
    {
        return ENGINE_NAME;
    }

    @Override
    public IScanManager getScanManager(String scanEngineName)
    {
        return ENGINE_NAME.equals(scanEngineName) ? this : null;
    }

    @Override
    public Set<ScanID> getActiveScanIDs()
    {
        return new HashSet<>(m_scans.keySet());
    }

    @Override
    public ScanStatistics getScanStatistics(ScanID scanID)
    {
        OfflineScanContext context = m_scans.get(scanID);
        return (context == null) ? null : context.getScanStatistics();
    }

    /**
     * @return the ingestor of the scan's results: none, as the local engine runs no scans.
     */
    @Override
    public MonitorableAssetAssessmentIngestor getIngestor(ScanID scanID)
    {
        return null;
    }

    @Override
    public boolean isDistributedScan(ScanID scanID)
    {
        return false;
    }

    /**
     * Forgets the scan and removes its directory.
     */
    @Override
    public void deleteScan(ScanID scanID) throws IOException
    {
        m_scans.remove(scanID);
        m_scanStatusResults.remove(scanID);
        Path directory = getScanDir(scanID).toPath();
        if (Files.exists(directory))
        {
            try (Stream<Path> paths = Files.walk(directory))
            {
                for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                    Files.delete(path);
            }
        }
    }

    @Override
    public INexposeScanContext launchScan(ScannableScanConfig scanConfig, String oemCode, OEMConfig oemConfig, ScanID siloScanID, List<LicensedOption> licensedOptions)
        throws ScanCreationException
    {
        throw new ScanCreationException("The local scan engine is not part of this build; scan " + siloScanID + " cannot run on it.");
    }

    /**
     * Launches the scan with the results in the directory; refused, as {@link #launchScan(ScannableScanConfig, String, OEMConfig, ScanID, List)}.
     */
    public INexposeScanContext launchScan(ScannableScanConfig scanConfig, String oemCode, OEMConfig oemConfig, ScanID siloScanID, List<LicensedOption> licensedOptions, Path scanDirectory)
        throws ScanCreationException
    {
        return launchScan(scanConfig, oemCode, oemConfig, siloScanID, licensedOptions);
    }

    /**
     * Launches a part of an executive scan; refused, as {@link #launchScan(ScannableScanConfig, String, OEMConfig, ScanID, List)}.
     */
    public INexposeScanContext launchSubScan(ScanID subscanID, ScannableScanConfig scanConfig, String subscanName, OEMConfig oemConfig, ScanID executiveScanID,
        List<LicensedOption> licensedOptions, ILogSink logSink, String parentID) throws ScanCreationException
    {
        return launchScan(scanConfig, subscanName, oemConfig, executiveScanID, licensedOptions);
    }

    /**
     * Pauses the scan: its hooks are told and its status is kept.
     */
    public void pauseScan(ScanID scanID, String reason) throws IOException
    {
        OfflineScanContext context = getManagedScan(scanID);
        finish(context, ScanStatus.STATUS_PAUSED, reason);
        for (IScanHook hook : m_scanHooks)
            hook.scanPaused(context, reason);
    }

    /**
     * Stops the scan: its hooks are told, unless the stop is silent, and its status is kept.
     */
    public void stopScan(ScanID scanID, String reason, boolean notify) throws IOException
    {
        OfflineScanContext context = getManagedScan(scanID);
        finish(context, ScanStatus.STATUS_STOPPED, reason);
        if (notify)
        {
            for (IScanHook hook : m_scanHooks)
                hook.scanStopped(context, reason);
        }
    }

    /**
     * @return the context of the scan that the local engine manages, or null when it manages none
     *         of that ID.
     */
    public OfflineScanContext getScan(ScanID scanID)
    {
        return m_scans.get(scanID);
    }

    /**
     * @return the status that the finished scan ended with, or null when none is kept.
     */
    public Byte getScanStatusResult(ScanID scanID)
    {
        return m_scanStatusResults.get(scanID);
    }

    /**
     * Forgets the status of the finished scan, once its results are archived.
     */
    public void removeScanStatusResult(ScanID scanID)
    {
        m_scanStatusResults.remove(scanID);
    }

    /**
     * @return the directory of the scan's results, under the local engine's scans directory.
     */
    public File getScanDir(ScanID scanID) throws IOException
    {
        if (m_rootDir == null)
            throw new IOException("The local scan engine has no directory.");
        return ScanDirectoryService.getScanResultsDirectory(ScanDirectoryService.getScansDirectory(m_rootDir), scanID);
    }

    @Override
    public File getScanContentDir(ScanID scanID) throws IOException
    {
        return new File(getScanDir(scanID), "content");
    }

    @Override
    public File getPortscansZip(ScanID scanID) throws IOException
    {
        return new File(getScanDir(scanID), "portscans.zip");
    }

    @Override
    public File getScanLog(ScanID scanID) throws IOException
    {
        return new File(getScanDir(scanID), "scan.log");
    }

    /**
     * @return the information of the engine: none, as the local engine is not part of this build.
     */
    @Override
    public IEngineInfo getEngineInfo()
    {
        return null;
    }

    /**
     * Manages the offline scan until it finishes.
     */
    void manage(OfflineScanContext context)
    {
        m_scans.put(context.getScanID(), context);
    }

    /**
     * Ends the scan with the status and keeps the status.
     */
    void finish(OfflineScanContext context, ScanStatus status, String reason)
    {
        context.finish(status.getStatus(), reason);
        m_scans.remove(context.getScanID());
        m_scanStatusResults.put(context.getScanID(), status.getStatus());
    }

    private OfflineScanContext getManagedScan(ScanID scanID) throws IOException
    {
        OfflineScanContext context = m_scans.get(scanID);
        if (context == null)
            throw new IOException("The local scan engine manages no scan " + scanID + ".");
        return context;
    }
}
