/*
 * Holds the console-side state of one scan: its ID and config, a status byte, start and finish
 * times, and the objects that log and count its events. notifyScanStarted marks the start, and
 * each of scanPaused, scanStopped, scanCompleted and scanFailed first reports the event to the
 * ScanEventAdapter and then records the finish time and a status. The adapter and the log writer
 * proxy share one ScanEventStatistics, from which getScanStatistics builds a fresh snapshot.
 * calculateNonIncrementalScanStatistics adds the statistics fetched from each sub-scan to that
 * snapshot. Awaiting-restart and running sub-scan data come from an optional PersistentScanData.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.editions.LicensedOption;
import com.belbeno.jess.scan.PortScanRepository;
import com.belbeno.jess.scan.ScanEventAdapter;
import com.belbeno.log.ILogSink;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.arf.ARFResultManager;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.scan.consolidation.IScanConsolidationManager;
import com.belbeno.nexpose.nsc.scan.multiengine.ExecutiveScanLogIngestor;
import com.belbeno.nexpose.nsc.scan.multiengine.ExecutiveScanLogWriterProxy;
import com.belbeno.nexpose.nsc.scan.multiengine.ISubScanLifeCycle;
import com.belbeno.nexpose.nsc.scan.multiengine.PersistentScanData;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.scan.ISiloScanContext;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanEventStatistics;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.scan.id.EngineSubScanID;
import com.belbeno.scan.log.IScanLogWriter;
import com.belbeno.scan.log.handler.ScanEventHandlingException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Because it implements ISiloScanContext, getScanID returns the SiloScanID and getSiloID reads the
 * silo from it.
 */
public class ExecutiveScanContext implements ISiloScanContext
{
    private final SiloScanID m_scanID;
    private final ScannableScanConfig m_scannableScanConfig;
    private final ScanConfig m_scanCfg;
    /**
     * Status is 0 after construction and 1 after notifyScanStarted. The finish methods set 2, 3, 4
     * or 5, and setScanStatus can store any value.
     */
    private byte m_status;
    /**
     * Stays -1 until notifyScanStarted stores the wall-clock time in milliseconds.
     */
    private long m_startTime;
    /**
     * Stays -1 until one of the four finish methods runs scanDone.
     */
    private long m_finishTime;
    private final ILogSink m_logSink;
    private final boolean m_isIncremental;
    /**
     * The writer passed in goes only to the ScanEventAdapter; getLogWriter hands out the proxy
     * instead.
     */
    private final IScanLogWriter m_logWriter;
    /**
     * Shares m_scanEventStatistics with the adapter and supplies the first finish reason to
     * getFinishReason.
     */
    private final ExecutiveScanLogWriterProxy m_logWriterProxy;
    private final ScanEventAdapter m_scanEventAdapter;
    private final ScanEventStatistics m_scanEventStatistics;
    private final OEMConfig m_oemCfg;
    private final ARFResultManager m_arfResultManager;
    private final File m_scanDir;
    private final List<LicensedOption> m_licensedOptions;
    private final ExecutiveScanLogIngestor m_scanLogIngestor;
    private final IScanConsolidationManager m_scanConsolidatationManager;
    private final boolean m_isDistributed;
    /**
     * May be null; each method that uses it then falls back to a no-op, false, or an empty set.
     */
    private final PersistentScanData m_persistentScanData;
    /**
     * A one-way flag: setIntegrating turns it on, and nothing in this class turns it off.
     */
    private boolean m_isIntegrating = false;

    public ExecutiveScanContext(SiloScanID scanID, ScannableScanConfig scannableScanConfig, File scanDir,
            IScanLogWriter logWriter, ILogSink logSink, ScanEventStatistics scanEventStatistics,
            OEMConfig oemCfg, List<LicensedOption> licensedOptions, ExecutiveScanLogIngestor scanLogIngestor,
            ARFResultManager arfResultManager, IScanConsolidationManager scanConsolidatationManager,
            PersistentScanData persistentScanData, boolean isIncremental, boolean isDistributed)
    {
        // Only these eight arguments are checked; licensedOptions, scanLogIngestor,
        // arfResultManager and persistentScanData may be null.
        Objects.requireNonNull(scanID);
        Objects.requireNonNull(scannableScanConfig);
        Objects.requireNonNull(scanDir);
        Objects.requireNonNull(logWriter);
        Objects.requireNonNull(logSink);
        Objects.requireNonNull(scanEventStatistics);
        Objects.requireNonNull(oemCfg);
        Objects.requireNonNull(scanConsolidatationManager);

        m_scanID = scanID;
        m_scannableScanConfig = scannableScanConfig;
        // Read once here; getScanConfig and isARFPersistenceEnabled use this reference afterwards.
        m_scanCfg = scannableScanConfig.getScanConfig();
        m_logSink = logSink;
        m_scanEventStatistics = scanEventStatistics;
        m_logWriter = logWriter;
        m_scanDir = scanDir;
        // The adapter writes events to the real log writer, keeps a PortScanRepository rooted at
        // the scan directory, and updates the shared statistics.
        m_scanEventAdapter = new ScanEventAdapter(m_logWriter,
                new PortScanRepository(m_scanDir), m_scanEventStatistics);
        m_logWriterProxy = new ExecutiveScanLogWriterProxy(m_scanEventStatistics);

        m_status = 0;
        m_startTime = -1;
        m_finishTime = -1;
        m_oemCfg = oemCfg;
        m_licensedOptions = licensedOptions;
        m_scanLogIngestor = scanLogIngestor;
        m_arfResultManager = arfResultManager;
        m_scanConsolidatationManager = scanConsolidatationManager;
        m_persistentScanData = persistentScanData;

        m_isIncremental = isIncremental;
        m_isDistributed = isDistributed;
    }

    public SiloScanID getSiloScanID()
    {
        return this.m_scanID;
    }

    /**
     * Overwrites the status without touching the start or finish time.
     */
    public void setScanStatus(byte status)
    {
        this.m_status = status;
    }

    /**
     * A second call resets the start time, because nothing guards against repeated starts.
     */
    public void notifyScanStarted()
    {
        this.m_startTime = System.currentTimeMillis();
        this.m_status = 1;
    }

    public ILogSink getLogSink()
    {
        if (m_logSink == null)
        {
            return LoggerConstants.DEFAULT_LOGGER_LOGSINK;
        }

        return m_logSink;
    }

    public ExecutiveScanLogIngestor getScanLogIngestor()
    {
        return m_scanLogIngestor;
    }

    public ScanEventAdapter getScanEventAdapter()
    {
        return m_scanEventAdapter;
    }

    public IScanLogWriter getLogWriter()
    {
        // Returns the proxy, not the writer passed to the constructor.
        return m_logWriterProxy;
    }

    public ARFResultManager getARFResultManager()
    {
        return m_arfResultManager;
    }

    public File getScanDir()
    {
        return m_scanDir;
    }

    public IScanConsolidationManager getConsolidationManager()
    {
        return m_scanConsolidatationManager;
    }

    public boolean isARFPersistenceEnabled()
    {
        return m_scanCfg.getScanTemplate().isARFPersistenceEnabled();
    }

    public ScanEventStatistics getScanEventStatistics()
    {
        return m_scanEventStatistics;
    }

    public ScanStatistics getScanStatistics()
    {
        // Built fresh on each call from the live counters, and the running flag comes from the
        // current status byte. While the scan runs, live minus completed gives the remaining
        // count, so 10 live and 4 completed gives 6. Once the status is no longer running, that
        // value and the started and completed task values are passed as -1.
        final boolean running = ScanStatus.isRunning(this.getStatus());

        return new ScanStatistics(m_isIncremental, running, m_isDistributed, this.getStatus(), getStartTime(), getFinishTime(), getFinishReason(),
            running ? m_scanEventStatistics.getLiveNodeCount() - m_scanEventStatistics.getCompletedNodeCount() : -1,
            running ? m_scanEventStatistics.getStartedNodeCount() : -1,
            running ? m_scanEventStatistics.getCompletedNodeCount() : -1,
            m_scanEventStatistics.getLiveNodeCount(),
            m_scanEventStatistics.getDeadNodeCount(),
            m_scanEventStatistics.getFilteredNodeCount(),
            m_scanEventStatistics.getUnresolvedNodeCount(),
            m_scanEventStatistics.getUnknownNodeCount(),
            m_scanEventStatistics.getStartedNodeCount(),
            m_scanEventStatistics.getCompletedNodeCount(),
            running ? m_scanEventStatistics.getLiveNodeCount() - m_scanEventStatistics.getCompletedNodeCount() : -1,
            m_scanEventStatistics.getVulnerableExploitCounters(),
            m_scanEventStatistics.getVulnerableVersionCounters(),
            m_scanEventStatistics.getVulnerablePotentialCounters(),
            m_scanEventStatistics.getNotVulnerableExploitCount(),
            m_scanEventStatistics.getNotVulnerableVersionCount(),
            m_scanEventStatistics.getVulnerabilityErrorCount(),
            m_scanEventStatistics.getSkippedDoSCount(),
            m_scanEventStatistics.getSkippedDisabledCount(),
            m_scanEventStatistics.getUnknownCount());
    }

    /**
     * All four finish methods share one pattern: report to the adapter, log a
     * ScanEventHandlingException to the sink, and in finally call scanDone. The finish time and
     * status are therefore recorded even when reporting fails. This one ends with status 5.
     */
    public void scanPaused(String reason)
    {
        try
        {
            m_scanEventAdapter.scanPaused(reason);
        }
        catch (ScanEventHandlingException e)
        {
            this.m_logSink.log("Failed to update scan status: " + e.toString(), e);
        }
        finally
        {
            scanDone((byte) 5);
        }
    }

    /**
     * Same pattern as scanPaused, ending with status 3.
     */
    public void scanStopped(String reason)
    {
        try
        {
            m_scanEventAdapter.scanStopped(reason);
        }
        catch (ScanEventHandlingException e)
        {
            this.m_logSink.log("Failed to update scan status: " + e.toString(), e);
        }
        finally
        {
            scanDone((byte) 3);
        }
    }

    /**
     * Same pattern as scanPaused, ending with status 2.
     */
    public void scanCompleted()
    {
        try
        {
            m_scanEventAdapter.scanCompleted();
        }
        catch (ScanEventHandlingException e)
        {
            this.m_logSink.log("Failed to update scan status: " + e.toString(), e);
        }
        finally
        {
            scanDone((byte) 2);
        }
    }

    /**
     * Same pattern as scanPaused, ending with status 4.
     */
    public void scanFailed(String reason)
    {
        try
        {
            m_scanEventAdapter.scanFailed(reason);
        }
        catch (ScanEventHandlingException e)
        {
            this.m_logSink.log("Failed to update scan status: " + e.toString(), e);
        }
        finally
        {
            scanDone((byte) 4);
        }
    }

    /**
     * Both awaiting-restart accessors lock this context, so a read through it cannot run while a
     * write through it is in progress.
     */
    public synchronized void setAwaitingRestart(boolean isAwaitingRestart)
    {
        if (m_persistentScanData != null)
        {
            m_persistentScanData.setAwaitingRestartValue(isAwaitingRestart);
        }
    }

    public synchronized boolean isAwaitingRestart()
    {
        if (m_persistentScanData != null)
        {
            return m_persistentScanData.getAwaitingRestartValue();
        }
        return false;
    }

    public Collection<EngineSubScanID> getAllRunningSubScans()
    {
        if (m_persistentScanData != null)
        {
            return m_persistentScanData.getRunningSubScans();
        }
        // Without persistent data, each call returns a new, empty, mutable set.
        return new HashSet<EngineSubScanID>();
    }

    /**
     * Cleans up the persistent scan data, if there is any.
     */
    public void cleanUpPersistentScanData()
    {
        if (m_persistentScanData != null)
        {
            m_persistentScanData.cleanUp();
        }
    }

    /**
     * Sums the console-level scan statistics with the statistics of all of the associated sub-scans,
     * including the node counts and the vulnerability counters.
     * 
     * @param subScans - is the map of each started sub-scan's scan lifecycle and assigned scan ID.
     * @return A scan statics instance that combines the data from the console level scan curator with the data from each of the sub-scans
     * @throws IOException - if unable to communicate with a running sub-scan when requesting data.
     */
    public ScanStatistics calculateNonIncrementalScanStatistics(Map<ISubScanLifeCycle,ScanID> subScans) throws IOException
    {
        // Variables declarations
        int tasksPending = 0;
        int tasksActive = 0;
        int tasksCompleted = 0;
        int liveNodeCount = 0;
        int deadNodeCount = 0;
        int filteredNodeCount = 0;
        int unresolvedNodeCount = 0;
        int unknownNodeCount = 0;
        int startedNodeCount = 0;
        int completedNodeCount = 0;
        int pendingNodeCount = 0;
        // Each array has ten slots, and the handle*VulnStats helpers fill them slot by slot, so
        // the result always carries arrays of this length.
        int[] vulnerableExploitCounters = new int[10];
        int[] vulnerableVersionCounters = new int[10];
        int[] vulnerablePotentialCounters = new int[10];
        int notVulnerableExploitCount = 0;
        int notVulnerableVersionCount = 0;
        int vulnerabilityErrorCount = 0;
        int skippedDoSCount = 0;
        int skippedDisabledCount = 0;
        int unknownCount = 0;

        // A list to hold these stats for the main scan and all of the sub-scans
        List<ScanStatistics> statsList = new LinkedList<ScanStatistics>();

        // 
        // 1) get the scan stats for the "main" scan curator (which tracks the progress of the entire scan).
        // 
        statsList.add(getScanStatistics());
            
        // Loop through all of the sub-scans
        for(Map.Entry<ISubScanLifeCycle,ScanID> subScanEntry : subScans.entrySet())
        {
            // 
            // 2) for each sub-scan, retrieve its full scan statistics
            // 
            ScanStatistics statistics = subScanEntry.getKey().getNonIncrementalSubScanStatistics(subScanEntry.getValue());
            
            // A sub-scan that returns null is left out of every sum, and its running state is not
            // counted. An IOException from a sub-scan query propagates, and no result is returned.
            if(statistics != null)
            {
                statsList.add(statistics);
            }
        }
        
        // Loop through all of the scan statistics in the list which includes the main scan's and each sub-scans 
        boolean isSubScansRunning = true; // stays true only while none of the scans is running
        // The console's own snapshot is first in the list, so with no sub-scans the result is just
        // those figures summed again. Status, times and finish reason of the result come from this
        // context alone; sub-scans only feed the counts.
        for(ScanStatistics curStats : statsList)
        {
            // Check each scan's is running yes/no
            if(curStats.isRunning())
            {
                // Once any scan reports running, the summed task and pending totals are returned.
                // If none is running, they are returned as -1.
                isSubScansRunning = false; //indicates at least one scan is running
            }

            // Sum up sub-scan's count of tasks pending.
            if(curStats.tasksPending() > 0)
            {
                // Only positive counts are added, here and for active, completed and pending, so a
                // -1 placeholder never lowers a total: pending values 4, -1 and 3 sum to 7.
                tasksPending += curStats.tasksPending();
            }

            if(curStats.tasksActive() > 0)
            {
                tasksActive += curStats.tasksActive();
            }
            
            // Sum up sub-scan's count of tasks completed.
            if(curStats.tasksCompleted() > 0)
            {
                tasksCompleted += curStats.tasksCompleted();
            }

            // Sum up sub-scan's count of targets alive.
            liveNodeCount += curStats.getLiveNodeCount();

            // Sum up sub-scan's count of targets dead.
            deadNodeCount += curStats.getDeadNodeCount();

            // Sum up sub-scan's count of targets filtered.
            filteredNodeCount += curStats.getFilteredNodeCount();

            // Sum up sub-scan's count of targets unresolved.
            unresolvedNodeCount += curStats.getUnresolvedNodeCount();

            // Sum up sub-scan's count of targets unknown.
            unknownNodeCount += curStats.getUnknownNodeCount();

            // Sum up sub-scan's count of targets started.
            startedNodeCount += curStats.getStartedNodeCount();

            // Sum up sub-scan's count of targets completed.
            completedNodeCount += curStats.getCompletedNodeCount();

            // Sum up sub-scan's count of targets pending.
            if(curStats.getPendingNodeCount() > 0)
            {
                pendingNodeCount += curStats.getPendingNodeCount();
            }

            // Compile the confirmed vuln counts.
            handleConfVulnStats(vulnerableExploitCounters, curStats); //sum up the various vuln exploit counters

            // compile the unconfirmed vuln counts.
            handleUnconfVulnStats(vulnerableVersionCounters, curStats); //sum up the various version vuln counters

            // compile the potential vuln counts
            handlePotentialVulnStats(vulnerablePotentialCounters, curStats); //sum up the various potential vuln counters
            
            // These scalar vulnerability counts are summed without the positive-value check.
            notVulnerableExploitCount += curStats.getNotVulnerableExploitCount();
            
            notVulnerableVersionCount += curStats.getNotVulnerableVersionCount();
            
            vulnerabilityErrorCount += curStats.getVulnerabilityErrorCount();
            
            skippedDoSCount += curStats.getSkippedDoSCount();
            
            skippedDisabledCount += curStats.getSkippedDisabledCount();
            
            unknownCount += curStats.getUnknownCount();
        }

        // create the combined scan statistics instance to be returned
        return new ScanStatistics(m_isIncremental, ScanStatus.isRunning(this.m_status), m_isDistributed, this.m_status, m_startTime, m_finishTime, getFinishReason(),
            isSubScansRunning ? -1 : tasksPending, isSubScansRunning ? -1 : tasksActive, isSubScansRunning ? -1 : tasksCompleted ,
            liveNodeCount, deadNodeCount, filteredNodeCount, unresolvedNodeCount, unknownNodeCount, startedNodeCount, completedNodeCount,
            isSubScansRunning ? -1 : pendingNodeCount, vulnerableExploitCounters, vulnerableVersionCounters, vulnerablePotentialCounters,
            notVulnerableExploitCount, notVulnerableVersionCount, vulnerabilityErrorCount, skippedDoSCount, skippedDisabledCount, unknownCount);
    }
    
    public void setIntegrating()
    {
        // Sets the flag for good; no method clears it.
        m_isIntegrating = true;
    }
    
    public boolean isIntegrating()
    {
        return m_isIntegrating;
    }

    @Override
    public ScanID getScanID()
    {
        return m_scanID;
    }

    @Override
    public String getScanName()
    {
        return m_scannableScanConfig.getName();
    }

    @Override
    public ScannableScanConfig getConfig()
    {
        return m_scannableScanConfig;
    }

    @Override
    public ScanConfig getScanConfig()
    {
        return m_scanCfg;
    }

    @Override
    public File getScanTempDir()
    {
        // This context has no temporary directory and returns null.
        return null;
    }

    @Override
    public OEMConfig getOEMConfig()
    {
        return m_oemCfg;
    }

    @Override
    public byte getStatus()
    {
        return this.m_status;
    }

    @Override
    public long getStartTime()
    {
        return m_startTime;
    }

    @Override
    public long getFinishTime()
    {
        return m_finishTime;
    }

    @Override
    public String getFinishReason()
    {
        // The reason is the first one the proxy recorded, not necessarily the latest.
        return m_logWriterProxy.getFirstFinishReason();
    }

    @Override
    public int getVulnerabilityCount(int severity)
    {
        // Counts exploit, version and potential findings for the severity, building a fresh
        // statistics snapshot on each call.
        return getScanStatistics().getVulnerabilityCount(severity, true, true, true);
    }

    @Override
    public int getVulnerabilityCount(int severity, boolean includeExploits,
            boolean includeVersion, boolean includePotential)
    {
        return getScanStatistics().getVulnerabilityCount(severity, includeExploits, includeVersion, includePotential);
    }

    @Override
    public List<LicensedOption> getLicensedOptions()
    {
        // Returns a read-only view over the list given at construction, or null when none was
        // given.
        if (this.m_licensedOptions != null)
            return Collections.unmodifiableList(this.m_licensedOptions);
        else
            return null;
    }

    @Override
    public SiloID getSiloID()
    {
        return this.m_scanID.getSiloID();
    }

    // ---- helpers ----

    private void scanDone(byte reason)
    {
        // The status byte passed in tells which finish method ran; the finish time is set just
        // before it.
        this.m_finishTime = System.currentTimeMillis();
        this.m_status = reason;
    }

    private void handlePotentialVulnStats(int[] vulnerableVersionCounters, ScanStatistics curStats)
    {
        // Adds slot ii of curStats' potential counts into the same slot, over the array's full
        // length.
        for (int ii = 0; ii < vulnerableVersionCounters.length; ++ii)
        {
            vulnerableVersionCounters[ii] += curStats.getVulnerablePotentialCount(ii);
        }
    }
    
    private void handleUnconfVulnStats(int[] vulnerableVersionCounters, ScanStatistics curStats)
    {
        // Same slot-by-slot sum, using version counts.
        for (int ii = 0; ii < vulnerableVersionCounters.length; ++ii)
        {
            vulnerableVersionCounters[ii] += curStats.getVulnerableVersionCount(ii);
        }
    }
    
    private void handleConfVulnStats(int[] vulnerableExploitCounters, ScanStatistics curStats)
    {
        // Same slot-by-slot sum, using exploit counts.
        for (int ii = 0; ii < vulnerableExploitCounters.length; ++ii)
        {
            vulnerableExploitCounters[ii] += curStats.getVulnerableExploitCount(ii);
        }
    }
}
