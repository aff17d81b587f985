package com.belbeno.nexpose.scan;

/**
 * Statistics for a scan.
 */
public class ScanStatistics {

    /**
     * Status, running flag, finish time and dead node count can change after construction; every
     * other statistic is fixed.
     */
    private byte m_status;
    private boolean m_isRunning;
    private long m_finishTime;

    private final boolean m_isIncremental;
    private final boolean m_isDistributed;
    private final long m_startTime;
    private final String m_finishReason;

    /**
     * A count of -1 (UNKNOWN) means the value is not yet known, as defaultScanStatistics sets for
     * tasks and started, completed and pending nodes.
     */
    private final int m_tasksPending;
    private final int m_tasksActive;
    private final int m_tasksCompleted;

    private final int m_nodesLive;
    private int m_nodesDead;
    private final int m_nodesFiltered;
    private final int m_nodesUnresolved;
    private final int m_nodesOther;
    private final int m_nodesStarted;
    private final int m_nodesCompleted;
    private final int m_nodesPending;

    /**
     * Indexed by severity - 1, so index 0 holds severity 1. The arrays are stored as passed, so
     * later changes by the caller show through here.
     */
    private final int[] m_confVulnStats;
    private final int[] m_unconfVulnStats;
    private final int[] m_potentialVulnStats;

    private final int m_confNotVulns;
    private final int m_unconfNotVulns;
    private final int m_vulnErrors;
    private final int m_disabledVulns;
    private final int m_noDoSVulns;
    private final int m_vulnOther;
    	
    /**
     * Initializes a new, empty scan.
     *
     * @param    isIncremental          Indicates if a scan supports incremental scanning
     * @param    isRunning              Indicates if the scan is active
     * @param    isDistributed          Indicates if a scan is distributed by a master
     * @param    status                 The status code the scan finished with
     * @param    startTime              Time the scan started using System.currentTimeMillis()
     * @param    finishTime             Time the scan finished using System.currentTimeMillis()
     * @param    finishReason           Description of the reason the scan finished with the given {@code status}
     * @param    tasksPending           Number of tasks that were in the pending state (not yet started)
     * @param    tasksActive            Number of tasks that were in the active state (were not finished)
     * @param    tasksCompleted         Number of tasks that were in the completed state
     * @param    nodesLive              Number of nodes that were live (up, alive) when the scan finished
     * @param    nodesDead              Number of nodes that were down, when the scan finished
     * @param    nodesFiltered          Number of nodes that were not scanned because of the exclude range
     * @param    nodesUnresolved        Number of nodes that could not be scanned because their address could not be resolved
     * @param    nodesOther             Number of nodes that could not be scanned because they do not meet some other criteria
     * @param    nodesStarted           Number of nodes that had testing started for them when the scan finished
     * @param    nodesCompleted         Number of nodes that had testing finished for them when the scan finished
     * @param    nodesPending           Number of nodes that were not yet started or completed when the scan finished
     * @param    confVulnStats          Number of vulnerable exploits detected at different severity levels
     * @param    unconfVulnStats        Number of vulnerable versions detected at different severity levels
     * @param    potentialVulnStats     Number of potential vulnerabilities detected at different severity levels
     * @param    confNotVulns           Total number of confirmed not vulnerabilities found during testing
     * @param    unconfNotVulns         Total number of unconfirmed not vulnerabilities found during testing
     * @param    vulnErrors             Total number of vulnerabilities that had an error during testing
     * @param    disabledVulns          Total number of vulnerabilities that were skipped because they were disabled in the site config
     * @param    noDoSVulns             Total number of vulnerabilities that were skipped because Denial Of Service was not enabled
     * @param    vulnOther              Total number of vulnerabilities that were skipped for some other reason
     */
    public ScanStatistics(final boolean isIncremental, final boolean isRunning, final boolean isDistributed, final byte status,
    						final long startTime, final long finishTime, final String finishReason,
    						final int tasksPending, final int tasksActive, final int tasksCompleted,
    						final int nodesLive, final int nodesDead, final int nodesFiltered, final int nodesUnresolved, final int nodesOther,
    						final int nodesStarted, final int nodesCompleted, final int nodesPending,
    						final int[] confVulnStats, final int[] unconfVulnStats, final int[] potentialVulnStats,
    						final int confNotVulns, final int unconfNotVulns, final int vulnErrors, final int disabledVulns, final int noDoSVulns, final int vulnOther)
    {
		this.m_isIncremental = isIncremental;
		this.m_isRunning = isRunning;
		this.m_isDistributed = isDistributed;

		this.m_status = status;
		this.m_startTime = startTime;
		this.m_finishTime = finishTime;
		this.m_finishReason = finishReason;

		this.m_tasksPending = tasksPending;
		this.m_tasksActive = tasksActive;
		this.m_tasksCompleted = tasksCompleted;

		this.m_nodesLive = nodesLive;
		this.m_nodesDead = nodesDead;
		this.m_nodesFiltered = nodesFiltered;
		this.m_nodesUnresolved = nodesUnresolved;
		this.m_nodesOther = nodesOther;
		this.m_nodesStarted = nodesStarted;
		this.m_nodesCompleted = nodesCompleted;
		this.m_nodesPending = nodesPending;

		this.m_confVulnStats = confVulnStats;
		this.m_unconfVulnStats = unconfVulnStats;
		this.m_potentialVulnStats = potentialVulnStats;

		this.m_confNotVulns = confNotVulns;
		this.m_unconfNotVulns = unconfNotVulns;
		this.m_vulnErrors = vulnErrors;
		this.m_disabledVulns = disabledVulns;
		this.m_noDoSVulns = noDoSVulns;
		this.m_vulnOther = vulnOther;
	};
	
	/**
	 * Initializes statistics for a scan that does not support incremental scanning.
	 */
	public ScanStatistics(final boolean isRunning, final boolean isDistributed, final byte status,
							final long startTime, final long finishTime, final String finishReason,
							final int tasksPending, final int tasksActive, final int tasksCompleted,
							final int nodesLive, final int nodesDead, final int nodesFiltered, final int nodesUnresolved, final int nodesOther,
							final int nodesStarted, final int nodesCompleted, final int nodesPending,
							final int[] confVulnStats, final int[] unconfVulnStats, final int[] potentialVulnStats,
							final int confNotVulns, final int unconfNotVulns, final int vulnErrors, final int disabledVulns, final int noDoSVulns, final int vulnOther){
		// Delegates with isIncremental fixed to false.
		this(false, isRunning, isDistributed, status, startTime, finishTime, finishReason, 
				tasksPending, tasksActive, tasksCompleted, 
				nodesLive, nodesDead, nodesFiltered, nodesUnresolved, nodesOther, nodesStarted, nodesCompleted, nodesPending,
				confVulnStats, unconfVulnStats, potentialVulnStats,
				confNotVulns, unconfNotVulns, vulnErrors, disabledVulns, noDoSVulns, vulnOther);
	}
	
    /**
     * Placeholder statistics stamped with the current time. Finish time -1 marks the scan as not
     * finished. The empty severity arrays make every vulnerability total 0.
     */
    public static ScanStatistics defaultScanStatistics(boolean isRunning){

    	return new ScanStatistics(true, isRunning, false, (byte)1, System.currentTimeMillis(), -1, null,
    								-1, -1, -1,
    								0, 0, 0, 0, 0, -1, -1, -1,
    								new int[0], new int[0], new int[0],
    								0, 0, 0, 0, 0, 0);
    }

    /**
     * The same -1 used for an unset finish time and unknown counts.
     */
    public static final int UNKNOWN = -1;

    /**
     * Returns the current status of the scan.  Refer to the {@link ScanStatus} codes
     * for the possible values.
     *
     * @return The byte code representation of the status of the scan.
     */
    public byte status() {
        return m_status;
    }

	public void setStatus(byte status) {
		this.m_status = status;
	}
	
    public void setNodesDead(int i) {
		m_nodesDead = i;
	}

	/**
     * Returns a flag indicating if this scan supports incremental scanning.
     *
     * @return Flag indicating if this scan supports incremental scanning.
     */
    public boolean getSupportIncremental() {
        return m_isIncremental;
    }

    /**
     * Returns the time at which the scan iteration was started.
     * The time represented is the the number of milliseconds that
     * had passed since the start date of the epoch.
     *
     * @return Time at which the scan was started.
     */
    public long startTime() {
        return m_startTime;
    }

    /**
     * Returns the time at which the scan iteration was finished. The time represented is the
     * the number of milliseconds that had passed since the start date of the epoch.
     * This value is invalid unless the status is not RUNNING.
     *
     * @return Time at which the scan was completed.
     */
    public long finishTime() {
        // -1 until the scan has finished; calculateScanDuration treats -1 as "not finished".
        return m_finishTime;
    }

    public void setFinishTime(long finishTime) {
		this.m_finishTime = finishTime;
	}

	/**
     * Returns the reason the scan finished, or null if it is still running.
     * The tag is not translated, so the caller may decide to handle the values they receive accordingly.
     *
     * @return Reason the scan finished.
     */
    public String finishReason() {
        return m_finishReason;
    }

    public void setRunning(boolean isRunning) {
		this.m_isRunning = isRunning;
	}

	/**
     * Returns a flag indicating if the scan is active.
     *
     * @return Flag indicating if the scan is active.
     */
    public boolean isRunning() {
        return m_isRunning;
    }


    /**
     * Returns a flag indicating if this scan is a distributed scan where
     * engines have been allocated to nodes which run engines independently
     * instead of the master managing execution.
     *
     * @return Flag indicating if this scan is a distributed scan.
     */
    public boolean isDistributed() {
        return m_isDistributed;
    }

    /**
     * Returns the number of tasks that are pending for a scan.  A task is pending while it has
     * been assigned to a node, but it is not working on it.
     *
     * @return Number of pending tasks.
     */
    public int tasksPending() {
        return m_tasksPending;
    }

    /**
     * Returns the number of tasks that are active for a scan. An active task represents a
     * task assigned to a node that is actively working on it.
     *
     * @return Number of active tasks.
     */
    public int tasksActive() {
        return m_tasksActive;
    }

    /**
     * Returns the number of tasks that are complete for a scan.  This number is all the tasks
     * that a node has finished scanning.
     *
     * @return Number of completed tasks.
     */
    public int tasksCompleted() {
        return m_tasksCompleted;
    }

    /**
     * Returns the number of node that are considered alive.
     *
     * @return Number of live nodes.
     */
    public int getLiveNodeCount() {
        return m_nodesLive;
    }

    /**
     * Returns the number of node that are considered dead.
     *
     * @return Number of dead nodes.
     */
    public int getDeadNodeCount() {
        return m_nodesDead;
    }

    /**
     * Returns number of nodes that were not scanned because they were included in the exclude list.
     *
     * @return Number of filtered nodes.
     */
    public int getFilteredNodeCount() {
        return m_nodesFiltered;
    }

    /**
     * Returns the number of nodes that could not be resolved for the scan.
     *
     * @return Number of nodes that could not be scanned because their address could not be resolved.
     */
    public int getUnresolvedNodeCount() {
        return m_nodesUnresolved;
    }

    /**
     * Returns number of nodes that could not be scanned because they do not meet some other criteria.
     *
     * @return Number of nodes that could not be scanned because they do not meet some other criteria.
     */
    public int getUnknownNodeCount() {
        return m_nodesOther;
    }

    /**
     * Returns the number of nodes that began testing.
     *
     * @return Number of nodes that began asset testing.
     */
    public int getStartedNodeCount() {
        return m_nodesStarted;
    }

    /**
     * Returns the number of nodes that have completed testing.
     *
     * @return Number of nodes that have completed testing.
     */
    public int getCompletedNodeCount() {
        return m_nodesCompleted;
    }

    /**
     * Returns the number of nodes whose testing is pending.
     * Nodes whose modules have not started or have not completed are considered
     * pending.
     *
     * @return Number of nodes that are pending asset testing.
     */
    public int getPendingNodeCount() {
        return m_nodesPending;
    }

    /**
     * Returns total number of vulnerabilities that were found at any level of confidence.
     *
     * @return Total number of vulnerabilities that were found at any level of confidence.
     */
    public int getVulnerabilityCount() {
        return getVulnerableExploitCount() + getVulnerableVersionCount() + getVulnerablePotentialCount();
    }
    
    /**
     * Returns total number of vulnerabilities that were found at the specified severity level and above.
     * 
     * @param level lowest severity level to count, 0 for all levels
     * @param includeExploits whether vulnerable exploits are counted
     * @param includeVersion  whether vulnerable versions are counted
     * @param includePotential whether potential vulnerabilities are counted
     * @return Total number of matching vulnerabilities.
     */
    public int getVulnerabilityCount(final int level, final boolean includeExploits, final boolean includeVersion, final boolean includePotential) {
    	// Counts severities at or above level. Level 0 and level 1 both start at index 0. Example:
    	// exploit array {2,5,1}, level 2, only includeExploits set gives 5 + 1 = 6. A level above the array
    	// length adds nothing. The level must not be negative.
    	int ret = 0;
    	int i = (level == 0 ? 0 : level - 1);
    	if (includeExploits)
    	{
    		for (; i < m_confVulnStats.length; i++)
    			ret += m_confVulnStats[i];    		
    	}
    	if (includeVersion)
    	{
    		// i is reset for each array because the first loop leaves it at the first array's
    		// length.
    		for (i = (level == 0 ? 0 : level - 1); i < m_unconfVulnStats.length; i++)
    			ret += m_unconfVulnStats[i];    		
    	}
    	if (includePotential)
    	{
    		for (i = (level == 0 ? 0 : level - 1); i < m_potentialVulnStats.length; i++)
    			ret += m_potentialVulnStats[i];    		
    	}
    	return ret;
    }

    /**
     * Returns total number of vulnerable exploits of any severity.
     *
     * @return Total number of vulnerable exploits of any severity.
     */
    public int getVulnerableExploitCount() {
        int retval = 0;

        for (int i = 0; i < m_confVulnStats.length; ++i) {
            retval += m_confVulnStats[i];
        }

        return retval;
    }

    /**
     * Returns total number of vulnerable exploits of the specified severity.
     *
     * @param severity Severity level to retrieve the value for.
     *
     * @return Number of vulnerable exploits of the specified severity.
     */
    public int getVulnerableExploitCount(int severity) {
        // Out-of-range severities give 0 rather than an exception; see getSeverityCount.
        return getSeverityCount(m_confVulnStats, severity);
    }

    /**
     * Returns total number of vulnerable versions of any severity.
     *
     * @return Total number of vulnerable versions of any severity.
     */
    public int getVulnerableVersionCount() {
        int retval = 0;

        for (int i = 0; i < m_unconfVulnStats.length; ++i) {
            retval += m_unconfVulnStats[i];
        }

        return retval;
    }

    /**
     * Returns total number of vulnerable versions of with the specified severity.
     *
     * @param severity Severity level to retrieve the value for.
     *
     * @return Number of vulnerable versions of the specified severity.
     */
    public int getVulnerableVersionCount(int severity) {
        return getSeverityCount(m_unconfVulnStats, severity);
    }

    /**
     * Returns total number of potential vulnerabilities of any severity.
     *
     * @return total number of potential vulnerabilities of any severity.
     */
    public int getVulnerablePotentialCount() {
        int retval = 0;

        for (int i = 0; i < m_potentialVulnStats.length; ++i) {
            retval += m_potentialVulnStats[i];
        }

        return retval;
    }

    /**
     * Returns total number of potential vulnerabilities with the specified severity.
     *
     * @param severity Severity level to retrieve the value for.
     *
     * @return Number of potential vulnerabilities of the specified severity.
     */
    public int getVulnerablePotentialCount(int severity) {
        return getSeverityCount(m_potentialVulnStats, severity);
    }

    /**
     * Returns the total number of exploits that were not vulnerable.
     *
     * @return total number of exploits that were not vulnerable.
     */
    public int getNotVulnerableExploitCount() {
        return m_confNotVulns;
    }

    /**
     * Returns the total number of versions that were not vulnerable.
     *
     * @return total number of versions that were not vulnerable.
     */
    public int getNotVulnerableVersionCount() {
        return m_unconfNotVulns;
    }

    /**
     * Returns the total number of vulnerabilities that had an error during testing.
     *
     * @return Total number of vulnerabilities that had an error.
     */
    public int getVulnerabilityErrorCount() {
        return m_vulnErrors;
    }

    /**
     * Returns the Denial of Service tests skipped count.
     *
     * @return Denial of service tests skipped count.
     */
    public int getSkippedDoSCount() {
        return m_noDoSVulns;
    }

    /**
     * Returns the disabled vulnerabilities skipped count.
     *
     * @return disabled vulnerabilities skipped count.
     */
    public int getSkippedDisabledCount() {
        return m_disabledVulns;
    }

    /**
     * Returns the unknown vulnerabilities skipped count.
     *
     * @return other vulnerabilities skipped count.
     */
    public int getUnknownCount() {
        return m_vulnOther;
    }

    /**
     * Returns total number of vulnerability checks that were run against targets.
     *
     * @return Total number of vulnerability checks that were run against targets.
     */
    public int getVulnerabilityTestCount() {
        // Every check outcome is counted: not vulnerable, errors, the three skip reasons and
        // vulnerable findings at all severities. Example: 10 not-vulnerable exploits, 1 error and
        // exploit array {2,3} give 16.
        int retval = 0;

        retval += m_confNotVulns;
        retval += m_unconfNotVulns;

        retval += m_vulnErrors;
        retval += m_noDoSVulns;
        retval += m_disabledVulns;
        retval += m_vulnOther;

        for (int i = 0; i < m_confVulnStats.length; ++i) {
            retval += m_confVulnStats[i];
        }

        for (int i = 0; i < m_unconfVulnStats.length; ++i) {
            retval += m_unconfVulnStats[i];
        }

        for (int i = 0; i < m_potentialVulnStats.length; ++i) {
            retval += m_potentialVulnStats[i];
        }

        return retval;
    }
    
    /**
     * Calculates the total running duration of the scan
     *
     * @param isRunning whether the scan is running
     * @param startTime time the scan started
     * @param finishTime time the scan finished, or -1 if it has not finished
     *
     * @return time the scan was running. The scan durations ranges from the
     *         scan start time to the finish time or to the current time if the
     *         scan duration was requested while the scan was still running. If
     *         the scan has no finish time and is not running
     *         <tt>ScanStatistics.UNKNOWN</tt> is returned.
     */
    public static long calculateScanDuration(boolean isRunning, long startTime, long finishTime) {
        // finishTime -1 means not finished. A running scan measures up to the current clock. A
        // finished scan ignores isRunning. Example: start 1000, finish 4000 gives 3000 ms.
        long retval = UNKNOWN;

        if (finishTime == -1) {
            if (isRunning) {
                retval = System.currentTimeMillis() - startTime;
            } // else retval is UNKNOWN
        } else {
            retval = finishTime - startTime;
        }

        return retval;
    }

    /**
     * Severity is 1-based, with a valid range of 1 to stats.length. Example: for an array of
     * length 3, severity 3 reads stats[2] and severity 4 gives 0.
     */
    protected static int getSeverityCount(int[] stats, int severity) {
        if (severity < 1) {
            return 0;
        }

        if (severity > stats.length) {
            return 0;
        }

        return stats[severity - 1];
    }
}
