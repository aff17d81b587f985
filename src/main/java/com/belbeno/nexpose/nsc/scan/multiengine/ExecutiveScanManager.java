package com.belbeno.nexpose.nsc.scan.multiengine;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.engine.ScanEngineHistoryID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSEManager;
import com.belbeno.nexpose.nsc.scan.ExecutiveScanContext;
import com.belbeno.nexpose.nsc.scan.lifecyclemonitor.ScanLifeCycleRunnable;
import com.belbeno.nexpose.nsc.scan.multiengine.op.SubscanLifecycleProvider;
import com.belbeno.nexpose.scan.ScanCreationException;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.nexpose.scan.id.EngineSubScanID;
import com.belbeno.nexpose.scan.lifecycle.IScanLifeCycleMonitor;
import com.belbeno.nexpose.scan.multiengine.ExecutiveScanConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one executive scan over its engines: starts a sub scan on each engine of the executive scan
 * configuration, watches each with the scan life cycle monitor, keeps the result of each sub scan
 * and, once no sub scan runs, finishes the executive scan with the status that the sub scans give.
 */
public class ExecutiveScanManager implements IExecutiveScanManagerProxy
{
    private final ExecutiveScanConfig                          m_executiveScanConfig;
    private final ExecutiveScanContext                         m_executiveScanContext;
    private final NSEManager                                   m_nseManager;
    private final SubscanLifecycleProvider                     m_subscanLifecycleProvider;
    private final IScanLifeCycleMonitor                        m_monitor;
    private final IAllScanCompletionCallback                   m_allScanCompletionCallback;
    private final ExecutiveScanCompletionCallback              m_completionCallback;

    /** The running sub scan of each engine's life cycle. */
    private final Map<ISubScanLifeCycle, ScanID>               m_subScans = new ConcurrentHashMap<>();
    private final Map<EngineSubScanID, ScannableScanConfig>    m_engineScannableScanConfig = new ConcurrentHashMap<>();
    private final Map<EngineID, ScanEngineHistoryID>           m_scanEngineHistoryIDs = new ConcurrentHashMap<>();
    private final Map<EngineSubScanID, SubScanResult>          m_scanResults = new ConcurrentHashMap<>();
    /** Each retried sub scan, by the sub scan that retries it. */
    private final Map<EngineSubScanID, EngineSubScanID>        m_retries = new ConcurrentHashMap<>();
    private final AtomicBoolean                                m_finished = new AtomicBoolean();

    public ExecutiveScanManager(ExecutiveScanConfig executiveScanConfig, ExecutiveScanContext executiveScanContext, NSEManager nseManager,
            SubscanLifecycleProvider subscanLifecycleProvider, IScanLifeCycleMonitor monitor, IAllScanCompletionCallback allScanCompletionCallback)
    {
        m_executiveScanConfig = Objects.requireNonNull(executiveScanConfig);
        m_executiveScanContext = Objects.requireNonNull(executiveScanContext);
        m_nseManager = Objects.requireNonNull(nseManager);
        m_subscanLifecycleProvider = Objects.requireNonNull(subscanLifecycleProvider);
        m_monitor = Objects.requireNonNull(monitor);
        m_allScanCompletionCallback = Objects.requireNonNull(allScanCompletionCallback);
        m_completionCallback = new ExecutiveScanCompletionCallback(this, subscanLifecycleProvider);
    }

    public ExecutiveScanConfig getExecutiveScanConfig()
    {
        return m_executiveScanConfig;
    }

    public ExecutiveScanContext getExecutiveScanContext()
    {
        return m_executiveScanContext;
    }

    /**
     * @return the engines that the executive scan runs on.
     */
    public Set<EngineID> getScanEngineIDs()
    {
        return m_executiveScanConfig.getEngines();
    }

    /**
     * Starts a sub scan on each engine of the configuration. An engine that cannot start its sub
     * scan gets a failed result; when none starts, the executive scan finishes at once.
     */
    public void startScan(String startedBy)
    {
        m_executiveScanContext.notifyScanStarted();

        for (EngineID engineID : m_executiveScanConfig.getEngines())
        {
            ScannableScanConfig config = m_executiveScanConfig.getScannableScanConfig(engineID);

            try
            {
                ISubScanLifeCycle lifeCycle = m_subscanLifecycleProvider.getSubscanLifecycleService(engineID);
                ScanID subScanID = lifeCycle.startSubScan(config, startedBy, m_executiveScanContext);

                registerSubScan(lifeCycle, subScanID, linkEngine(engineID), config);
            }
            catch (Exception e)
            {
                LoggerConstants.DEFAULT_LOGGER.error("Scan {} could not start on engine {}.", m_executiveScanContext.getScanID(), engineID, e);
                setEngineScanStatus(new EngineSubScanID(engineID, new ScanID(EngineSubScanID.FAILED_TO_START_SCAN_ID)), ScanStatus.STATUS_FAILED.getCode(), e.getMessage(), true);
            }
        }

        if (isSubScanMapEmpty())
        {
            monitorAndCompleteScans();
        }
    }

    /**
     * Watches again the sub scans that were running when the console stopped, without starting
     * them again.
     *
     * @param runningSubScans the running sub scans of the executive scan.
     */
    public void restoreScan(Set<EngineSubScanID> runningSubScans, String restoredBy)
            throws IOException
    {
        m_executiveScanContext.notifyScanStarted();

        for (EngineSubScanID engineSubScanID : runningSubScans)
        {
            EngineID engineID = engineSubScanID.getEngineID();
            ScannableScanConfig config = m_executiveScanConfig.getScannableScanConfig(engineID);
            ISubScanLifeCycle lifeCycle = m_subscanLifecycleProvider.getSubscanLifecycleService(engineID);

            try
            {
                ScanID subScanID = lifeCycle.restoreSubScan(engineSubScanID.getScanID(), config, restoredBy, m_executiveScanContext);

                registerSubScan(lifeCycle, subScanID, getScanEngineHistoryID(engineID, m_executiveScanContext.getScanID(), m_executiveScanContext.getSiloID()), config);
            }
            catch (ScanCreationException e)
            {
                throw new IOException(e.getMessage(), e);
            }
        }

        if (isSubScanMapEmpty())
        {
            monitorAndCompleteScans();
        }
    }

    /**
     * Pauses every running sub scan.
     */
    public void pauseScan(String reason)
            throws IOException, ScanCreationException
    {
        for (Map.Entry<ISubScanLifeCycle, ScanID> subScan : new HashMap<>(m_subScans).entrySet())
        {
            subScan.getKey().pauseSubScan(m_executiveScanContext.getScanID(), subScan.getValue(), reason);
        }
    }

    /**
     * Stops every running sub scan.
     */
    public void stopScan(String reason)
            throws IOException, ScanCreationException
    {
        for (Map.Entry<ISubScanLifeCycle, ScanID> subScan : new HashMap<>(m_subScans).entrySet())
        {
            subScan.getKey().stopSubScan(m_executiveScanContext.getScanID(), subScan.getValue(), reason);
        }
    }

    /**
     * Records a started sub scan and has the monitor watch it until it finishes.
     */
    public void registerSubScan(ISubScanLifeCycle lifeCycle, ScanID subScanID, ScanEngineHistoryID scanEngineHistoryID, ScannableScanConfig config)
    {
        EngineSubScanID engineSubScanID = new EngineSubScanID(lifeCycle.getEngineID(), subScanID);

        m_subScans.put(lifeCycle, subScanID);
        m_engineScannableScanConfig.put(engineSubScanID, config);

        if (scanEngineHistoryID != null)
        {
            m_scanEngineHistoryIDs.put(lifeCycle.getEngineID(), scanEngineHistoryID);
        }

        setEngineScanStatusInDatabase(engineSubScanID, ScanStatus.STATUS_RUNNING.getCode(), null);

        MonitorableScan scan = new MonitorableScan(m_executiveScanContext.getScanID(), m_executiveScanContext.getSiloID(), engineSubScanID,
                m_executiveScanContext.getScanDir());

        m_monitor.registerScan(new ScanLifeCycleRunnable(scan, lifeCycle, m_completionCallback, m_monitor));
    }

    public ScanID getSubScanLifeCycleSubScanID(ISubScanLifeCycle lifeCycle)
    {
        return m_subScans.get(lifeCycle);
    }

    /**
     * @return the running sub scan on the engine, or null when none runs there.
     */
    public ScanID getSubScanIDForEngine(EngineID engineID)
    {
        for (Map.Entry<ISubScanLifeCycle, ScanID> subScan : m_subScans.entrySet())
        {
            if (engineID.equals(subScan.getKey().getEngineID()))
            {
                return subScan.getValue();
            }
        }

        return null;
    }

    /**
     * Forgets the sub scan of the life cycle, once it has finished.
     */
    public void synchronizeSubScanMaps(ISubScanLifeCycle lifeCycle, ScanID subScanID)
    {
        m_subScans.remove(lifeCycle, subScanID);
    }

    public boolean isSubScanMapEmpty()
    {
        return m_subScans.isEmpty();
    }

    public Map<EngineSubScanID, ScannableScanConfig> getEngineScannableScanConfig()
    {
        return m_engineScannableScanConfig;
    }

    /**
     * @return whether the sub scan is itself the retry of a failed one, so that it is not retried
     *         again.
     */
    public boolean isCompleteScan(EngineSubScanID engineSubScanID)
    {
        return m_retries.containsKey(engineSubScanID);
    }

    public void recordScanRetry(EngineSubScanID failedSubScanID, EngineSubScanID retrySubScanID)
    {
        m_retries.put(retrySubScanID, failedSubScanID);
    }

    /**
     * @return the record that links the engine to the scan.
     */
    public ScanEngineHistoryID getScanEngineHistoryID(EngineID engineID, ScanID scanID, SiloID siloID)
            throws IOException
    {
        ScanEngineHistoryID historyID = m_scanEngineHistoryIDs.get(engineID);

        if (historyID != null)
        {
            return historyID;
        }

        try
        {
            return new AdminSiloTask<>("get-scan-engine-history", siloID,
                    () -> NexsharedAvoidUsingMeBeanProvider.getScanRepository().getScanEngineHistoryID(engineID, scanID)).runSynchronously();
        }
        catch (Throwable t)
        {
            throw new IOException("Cannot read the engine history of scan " + scanID + ".", t);
        }
    }

    /**
     * Keeps the latest result of a sub scan; a result that is not complete (the sub scan goes on
     * elsewhere) leaves the last complete one.
     */
    public void cacheScanResult(EngineSubScanID engineSubScanID, byte status, String message, boolean isComplete)
    {
        if (isComplete || !m_scanResults.containsKey(engineSubScanID))
        {
            m_scanResults.put(engineSubScanID, new SubScanResult(status, message));
        }
    }

    /**
     * Deletes the results that a failed sub scan left behind, before it is retried.
     */
    public void cleanUpScan(ISubScanLifeCycle lifeCycle, ScanID scanID, ScanID subScanID)
            throws IOException
    {
        LoggerConstants.DEFAULT_LOGGER.debug("Cleaning up sub scan {} of scan {}.", subScanID, scanID);
        lifeCycle.cleanUpSubScanResults(subScanID);
    }

    /**
     * Finishes the executive scan once no sub scan runs: a paused sub scan pauses it, a stopped one
     * stops it, a failed one (that was not retried with success) fails it, else it is completed.
     */
    public void monitorAndCompleteScans()
    {
        if (!isSubScanMapEmpty() || !m_finished.compareAndSet(false, true))
        {
            return;
        }

        byte status = ScanStatus.STATUS_SUCCESS.getCode();
        String reason = null;

        for (Map.Entry<EngineSubScanID, SubScanResult> result : m_scanResults.entrySet())
        {
            if (m_retries.containsValue(result.getKey()))
            {
                // Its retry stands for it.
                continue;
            }

            byte subStatus = ScanStatus.isAborted(result.getValue().m_status) ? ScanStatus.STATUS_FAILED.getCode() : result.getValue().m_status;

            if (rank(subStatus) > rank(status))
            {
                status = subStatus;
                reason = result.getValue().m_message;
            }
        }

        if (status == ScanStatus.STATUS_PAUSED.getCode())
        {
            m_executiveScanContext.scanPaused(reason);
        }
        else if (status == ScanStatus.STATUS_STOPPED.getCode())
        {
            m_executiveScanContext.scanStopped(reason);
        }
        else if (status == ScanStatus.STATUS_FAILED.getCode())
        {
            m_executiveScanContext.scanFailed(reason);
        }
        else
        {
            m_executiveScanContext.scanCompleted();
        }

        m_executiveScanContext.cleanUpPersistentScanData();

        m_allScanCompletionCallback.handle();
    }

    @Override
    public void setEngineScanStatus(EngineSubScanID subScanId, byte status, String message, boolean isInfrastructureError)
    {
        cacheScanResult(subScanId, status, message, ScanStatus.isFinished(status) || isInfrastructureError);
        setEngineScanStatusInDatabase(subScanId, status, message);
    }

    @Override
    public void setEngineScanStatusInDatabase(EngineSubScanID subScanId, byte status, String message)
    {
        try
        {
            new AdminSiloTask<Void>("update-sub-scan-result", m_executiveScanContext.getSiloID(), () -> {
                NexsharedAvoidUsingMeBeanProvider.getScanRepository().updateMultiEngineSubScanResult(m_executiveScanContext.getScanID(), subScanId,
                        status, message);
                return null;
            }).runSynchronously();
        }
        catch (Throwable t)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Could not record the result of sub scan {} of scan {}.", subScanId, m_executiveScanContext.getScanID(), t);
        }
    }

    /**
     * How much a sub scan's end weighs on the executive scan's: paused, then stopped, then failed.
     */
    private static int rank(byte status)
    {
        return status == ScanStatus.STATUS_PAUSED.getCode() ? 3 : status == ScanStatus.STATUS_STOPPED.getCode() ? 2
                : status == ScanStatus.STATUS_FAILED.getCode() ? 1 : 0;
    }

    private ScanEngineHistoryID linkEngine(EngineID engineID)
    {
        try
        {
            return m_nseManager.linkEngineToScan(m_executiveScanContext.getSiloID(), m_executiveScanContext.getScanID(), engineID.getID());
        }
        catch (Throwable t)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Unable to link scan {} to engine {}", m_executiveScanContext.getScanID(), engineID, t);
            return null;
        }
    }

    /**
     * The last known result of a sub scan.
     */
    private static class SubScanResult
    {
        private final byte    m_status;
        private final String  m_message;

        SubScanResult(byte status, String message)
        {
            m_status = status;
            m_message = message;
        }
    }
}
