package com.belbeno.nexpose.nsc.scan;

import com.belbeno.editions.IFeatureSet;
import com.belbeno.extension.ExtensionException;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSEManager;
import com.belbeno.nexpose.nsc.scan.consolidation.ScanConsolidationManager;
import com.belbeno.nexpose.nsc.scan.consolidation.ScanConsolidationService;
import com.belbeno.nexpose.nsc.scan.lifecyclemonitor.ScanLifeCycleMonitor;
import com.belbeno.nexpose.nsc.scan.multiengine.ExecutiveScanManager;
import com.belbeno.nexpose.nsc.scan.multiengine.op.SubscanLifecycleProvider;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.scan.INexposeScanContext;
import com.belbeno.nexpose.scan.IScanLifecycleService;
import com.belbeno.nexpose.scan.ScanCreationException;
import com.belbeno.nexpose.scan.ScanEventStatistics;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.scan.id.EngineSubScanID;
import com.belbeno.nexpose.scan.lifecycle.IScanLifeCycleMonitor;
import com.belbeno.nexpose.scan.log.ScanLogWriterFactory;
import com.belbeno.nexpose.scan.multiengine.ExecutiveScanConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Drives the console's scans. A scan on one engine runs through the scan manager (NSEManager),
 * which picks the engine, checks the licence and links the engine to the scan; a scan over
 * several engines runs through an ExecutiveScanManager, kept in the shared map while it runs so
 * that the engine information service can find its sub scans.
 */
public class ScanLifecycleService implements IScanLifecycleService
{
    /** How often, in milliseconds, the monitor asks whether a sub scan has finished. */
    private static final long SUB_SCAN_POLL_DELAY = 10000L;

    /** How often, in milliseconds, a scan on one engine is checked while the caller waits. */
    private static final long SCAN_WAIT_DELAY = 2000L;

    private final NSEManager                             m_nseManager;
    private final Map<SiloScanID, ExecutiveScanManager>  m_executiveScanManagers;
    private final SubscanLifecycleProvider               m_subscanLifecycleProvider;
    private final IScanLifeCycleMonitor                  m_monitor = new ScanLifeCycleMonitor(SUB_SCAN_POLL_DELAY);

    public ScanLifecycleService(NSEManager nseManager, Map<SiloScanID, ExecutiveScanManager> executiveScanManagers)
    {
        m_nseManager = Objects.requireNonNull(nseManager);
        m_executiveScanManagers = Objects.requireNonNull(executiveScanManagers);
        m_subscanLifecycleProvider = new SubscanLifecycleProvider(nseManager);
    }

    @Override
    @Deprecated
    public INexposeScanContext resumeScan(ScanID scanID, ScannableScanConfig scanConfig, String scanName, OEMConfig oemConfig)
            throws IOException, ScanCreationException
    {
        try
        {
            return waitForScan(m_nseManager.resumeScan(scanConfig, scanName, oemConfig, scanID));
        }
        catch (ExtensionException e)
        {
            throw new ScanCreationException(e);
        }
    }

    @Override
    @Deprecated
    public INexposeScanContext startNewScan(ScannableScanConfig scanConfig, String scanName, OEMConfig oemConfig)
            throws IOException, ScanCreationException
    {
        try
        {
            return waitForScan(m_nseManager.startNewScan(scanConfig, scanName, oemConfig));
        }
        catch (ExtensionException e)
        {
            throw new ScanCreationException(e);
        }
    }

    @Override
    public INexposeScanContext startNewScan(ExecutiveScanConfig scanConfig, String scanName, OEMConfig oemConfig)
            throws IOException, ScanCreationException
    {
        return waitForScan(launchScan(scanConfig, scanName, oemConfig));
    }

    @Override
    public INexposeScanContext resumeScan(ScanID siloScanID, ExecutiveScanConfig scanConfig, String scanName, OEMConfig oemConfig, ScanRepository scanRepository)
            throws IOException, ScanCreationException
    {
        return waitForScan(launchResumedScan(siloScanID, scanConfig, scanName, oemConfig, scanRepository));
    }

    /**
     * Starts a new scan and returns as soon as it runs.
     *
     * @return the context of the running scan.
     */
    public INexposeScanContext launchScan(ExecutiveScanConfig scanConfig, String scanName, OEMConfig oemConfig)
            throws IOException, ScanCreationException
    {
        if (scanConfig.getNumberOfEngines() <= 1)
        {
            try
            {
                return m_nseManager.startNewScan(singleEngineConfig(scanConfig), scanName, oemConfig);
            }
            catch (ExtensionException e)
            {
                throw new ScanCreationException(e);
            }
        }

        ScannableScanConfig baseConfig = scanConfig.getScanConfig();
        ScanID scanID = new ScanLogWriterFactory(m_nseManager.getScanResultsDir()).newScanID(baseConfig.getSiloID(), baseConfig, baseConfig.getScanConfig());
        ExecutiveScanManager manager = newExecutiveScanManager(scanConfig, scanID, scanName, oemConfig);

        manager.startScan(scanName);

        return manager.getExecutiveScanContext();
    }

    /**
     * Resumes a paused scan and returns as soon as it runs.
     *
     * @return the context of the running scan.
     */
    public INexposeScanContext launchResumedScan(ScanID scanID, ExecutiveScanConfig scanConfig, String scanName, OEMConfig oemConfig, ScanRepository scanRepository)
            throws IOException, ScanCreationException
    {
        if (scanConfig.getNumberOfEngines() <= 1)
        {
            try
            {
                return m_nseManager.resumeScan(singleEngineConfig(scanConfig), scanName, oemConfig, scanID);
            }
            catch (ExtensionException e)
            {
                throw new ScanCreationException(e);
            }
        }

        ExecutiveScanManager manager = newExecutiveScanManager(scanConfig, scanID, scanName, oemConfig);

        manager.restoreScan(unfinishedSubScans(scanID, scanRepository), scanName);

        return manager.getExecutiveScanContext();
    }

    /**
     * A scan on one engine that its engine still runs is watched by the scan manager; one that no
     * engine runs any more is marked aborted. A scan over several engines watches again its
     * unfinished sub scans, on a thread of the monitor.
     */
    @Override
    public void restoreScan(SiloScanID scanID, ExecutiveScanConfig scanConfig, String scanName, OEMConfig oemConfig, ScanRepository scanRepository)
            throws IOException, ScanCreationException
    {
        Set<EngineSubScanID> subScans = unfinishedSubScans(scanID, scanRepository);

        if (scanConfig.getNumberOfEngines() <= 1 || subScans.isEmpty())
        {
            if (!m_nseManager.getActiveScanIDs().contains(scanID))
            {
                LoggerConstants.DEFAULT_LOGGER.info("No engine runs scan {} any more; it is marked aborted.", scanID);
                scanRepository.setScanToAbortedWithCurrentTimestamp(scanID);
            }

            return;
        }

        newExecutiveScanManager(scanConfig, scanID, scanName, oemConfig).restoreScan(subScans, scanName);
    }

    @Override
    public void pauseScan(ScanID scanID, String pausingUser)
            throws IOException, ScanCreationException
    {
        ExecutiveScanManager manager = getExecutiveScanManager(scanID);

        if (manager != null)
        {
            manager.pauseScan(pausingUser);
        }
        else
        {
            m_nseManager.pauseScan(scanID, pausingUser);
        }
    }

    @Override
    public void stopScan(ScanID scanID, String stoppingUser, boolean forced)
            throws IOException, ScanCreationException
    {
        ExecutiveScanManager manager = getExecutiveScanManager(scanID);

        if (manager != null)
        {
            manager.stopScan(stoppingUser);
        }
        else
        {
            m_nseManager.stopScan(scanID, stoppingUser, forced);
        }
    }

    @Override
    public void deleteScan(ScanID scanID)
            throws IOException
    {
        m_nseManager.deleteScan(scanID);
    }

    @Override
    public IScanLifeCycleMonitor getScanLifeCycleMonitor()
    {
        return m_monitor;
    }

    @Override
    public boolean isAnySubScanCompleted(ScanID scanID)
    {
        Map<EngineSubScanID, Byte> results = NexsharedAvoidUsingMeBeanProvider.getScanRepository().getMultiEngineSubScanResultStatusForScan(scanID);

        for (Byte status : results.values())
        {
            if (status != null && ScanStatus.isFinished(status))
            {
                return true;
            }
        }

        return false;
    }

    // ---- helpers ----

    private ExecutiveScanManager getExecutiveScanManager(ScanID scanID)
    {
        for (Map.Entry<SiloScanID, ExecutiveScanManager> entry : m_executiveScanManagers.entrySet())
        {
            if (entry.getKey().getID().equals(scanID.getID()))
            {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * The configuration of a scan on one engine: that of its engine, else the base one.
     */
    private static ScannableScanConfig singleEngineConfig(ExecutiveScanConfig scanConfig)
    {
        return scanConfig.getNumberOfEngines() == 1 ? scanConfig.getScannableScanConfig(scanConfig.getEngines().iterator().next())
                : scanConfig.getScanConfig();
    }

    /**
     * @return the sub scans of the scan that have not finished.
     */
    private static Set<EngineSubScanID> unfinishedSubScans(ScanID scanID, ScanRepository scanRepository)
    {
        Set<EngineSubScanID> subScans = new HashSet<>();

        for (Map.Entry<EngineSubScanID, Byte> result : scanRepository.getMultiEngineSubScanResultStatusForScan(scanID).entrySet())
        {
            if (!result.getKey().isFailedToStart() && (result.getValue() == null || !ScanStatus.isFinished(result.getValue())))
            {
                subScans.add(result.getKey());
            }
        }

        return subScans;
    }

    /**
     * Makes the context and the manager of a scan over several engines and keeps the manager in
     * the shared map until the scan ends.
     */
    private ExecutiveScanManager newExecutiveScanManager(ExecutiveScanConfig scanConfig, ScanID scanID, String scanName, OEMConfig oemConfig)
            throws IOException
    {
        ScannableScanConfig baseConfig = scanConfig.getScanConfig();
        SiloID siloID = baseConfig.getSiloID();
        SiloScanID siloScanID = new SiloScanID(siloID, scanID.getID());
        File scanDir = m_nseManager.getScanDir(scanID, siloID);
        boolean incremental = NSC.getConfig().getIncrementalScan();
        IFeatureSet featureSet = SiloFeatureSet.getSiloFeatureSet(siloID);

        ExecutiveScanContext context = new ExecutiveScanContext(siloScanID, baseConfig, scanDir,
                new ScanLogWriterFactory(m_nseManager.getScanResultsDir()).newScanLogWriter(baseConfig, baseConfig.getScanConfig(), scanID, scanName),
                LoggerConstants.DEFAULT_LOGGER_LOGSINK, new ScanEventStatistics(), oemConfig != null ? oemConfig : NSC.getOEMConfig(),
                featureSet != null ? featureSet.getLicensedOptions() : null, null, null,
                new ScanConsolidationManager(siloID, scanID, scanDir, new ScanConsolidationService(), incremental), null, incremental, true);

        ExecutiveScanManager manager = new ExecutiveScanManager(scanConfig, context, m_nseManager, m_subscanLifecycleProvider, m_monitor,
                () -> m_executiveScanManagers.remove(siloScanID));

        m_executiveScanManagers.put(siloScanID, manager);

        return manager;
    }

    /**
     * Returns once the scan of the context is no longer running, as the interface promises.
     */
    private static INexposeScanContext waitForScan(INexposeScanContext context)
            throws IOException
    {
        try
        {
            while (context.getStatus() == ScanStatus.STATUS_UNKNOWN.getCode() || ScanStatus.isRunning(context.getStatus()))
            {
                Thread.sleep(SCAN_WAIT_DELAY);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while scan " + context.getScanID() + " ran.", e);
        }

        return context;
    }
}
