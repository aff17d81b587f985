/*
 * Drives repeated consolidation passes over the consolidatables subscribed to one scan. The
 * constructor hands an inner runnable to the service, which schedules it after a delay, and each
 * pass reschedules itself until finalization. Subscribe adds entries, while unsubscribe only marks
 * them; the next pass consolidates a marked entry one last time, fetches its result and drops it.
 * One reentrant lock serializes passes, finalization and waiting, and a condition on that lock
 * lets waiters block until a pass ends. Finalizing runs one last pass directly, stops the
 * rescheduling and clears the subscriptions.
 */
package com.belbeno.nexpose.nsc.scan.consolidation;

import static com.belbeno.logging.LogContext.context;
import static com.belbeno.logging.LogMessageBuilder.log;

import com.belbeno.logging.ILogHandler;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.handlers.ContextLogHandler;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.scan.ScanID;

import java.io.File;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for managing multiple scan consolidation tasks during the execution of a scan. A
 * consolidation pass is scheduled through the {@link ScanConsolidationService} and registered again
 * after each pass until the consolidation is finalized.
 *
 */
public class ScanConsolidationManager implements IScanConsolidationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanConsolidationManager.class);

    private static final String SCAN_LOG_FILE_NAME = "scan.log";
    /**
     * Guards the finalized flag and each pass; being reentrant lets finalizeConsolidation call
     * run(), which locks again, without blocking on itself.
     */
    private final Lock m_consolidationLock = new ReentrantLock();
    /**
     * Signalled at the end of every pass, whether it succeeded or failed, to wake callers of
     * waitForConsolidationOnce.
     */
    private final Condition m_consolidationPassCompleted = m_consolidationLock.newCondition();

    private final File m_scanDir;
    private final File m_scanLog;
    /**
     * A concurrent set, so a pass can remove entries while iterating without a
     * ConcurrentModificationException, and subscribe, which synchronizes on a different monitor,
     * can add while a pass runs.
     */
    private final Set<IScanConsolidatable> m_scanConsolidatables = Collections.newSetFromMap(new ConcurrentHashMap<IScanConsolidatable, Boolean>());
    private final ScanConsolidatorRunnable m_consolidator;

    private final ScanConsolidationService m_service;
    private final ScanID m_scanID;
    private final SiloID m_siloID;
    /**
     * Entries to consolidate once more and then drop on the next pass; unsubscribe fills this
     * instead of removing directly, so their final results are still collected.
     */
    private final Set<IScanConsolidatable> m_markedForRemoval = Collections.newSetFromMap(new ConcurrentHashMap<IScanConsolidatable, Boolean>());
    private final ILogHandler m_logHandler;
    /**
     * Once true, a finishing pass no longer reschedules itself; written only while holding the
     * consolidation lock.
     */
    private boolean m_isFinalized = false;
    private boolean m_isIncrementalEnabled = true;
    /**
     * Run at most once, after the first marked entry is finalized, then set to null.
     */
    private AdminSiloTask<Void> m_cleanUpFailureJob = null;

    /**
     * The constructor for {@link ScanConsolidationManager}. The scan consolidation task will be
     * scheduled upon executing the constructor.
     *
     * @param siloID
     *            the silo ID.
     * @param scanID
     *            the scan ID.
     * @param dir
     *            the directory containing the scan.
     * @param service
     *            the scan consolidation service.
     * @param isIncrementalEnabled
     *            indicates whether the incremental scan consolidation is enabled.
     * @throws NullPointerException
     *             if the scan directory, silo ID, scan ID or service is null.
     */
    public ScanConsolidationManager(final SiloID siloID, final ScanID scanID, final File dir, final ScanConsolidationService service, final boolean isIncrementalEnabled) {
        Objects.requireNonNull(dir, "The scan directory cannot be null.");
        Objects.requireNonNull(siloID, "The silo ID cannot be null.");
        Objects.requireNonNull(scanID, "The scan ID cannot be null.");
        Objects.requireNonNull(service, "The scan consolidation service cannot be null.");
        m_siloID = siloID;
        m_scanID = scanID;
        m_scanDir = dir;
        m_scanLog = new File(m_scanDir, SCAN_LOG_FILE_NAME);
        m_consolidator = new ScanConsolidatorRunnable();
        m_service = service;
        // Schedules the first pass; each later pass is scheduled by the runnable itself when the
        // previous one ends.
        m_service.registerConsolidation(m_consolidator);
        m_isIncrementalEnabled = isIncrementalEnabled;
        m_logHandler = new ContextLogHandler(LogContext.context("Silo ID", m_siloID), LogContext.context("Scan ID", m_scanID));
    }

    @Override
    public void setCleanupJob(final AdminSiloTask<Void> cleanUpJob) {
        m_cleanUpFailureJob = cleanUpJob;
    }

    @Override
    public File getScanLog() {
        return m_scanLog;
    }

    @Override
    public File getScanDir() {
        return m_scanDir;
    }

    @Override
    public boolean finalizeConsolidation(final boolean nonBlocking) {
        m_logHandler.trace(LOGGER, "Enter finalizeConsolidation()");
        // In non-blocking mode a held lock means a pass or another finalization is underway, and
        // false tells the caller nothing was done.
        if (nonBlocking) {
            if (!m_consolidationLock.tryLock()) {
                return false;
            }
        } else {
            m_consolidationLock.lock();
        }

        try {
            if (m_isFinalized) {
                m_logHandler.warn(LOGGER, "Consolidation already finalized.");
            } else {
                final long startTime = System.currentTimeMillis();
                // Set before the final run so that the run's finally block does not register
                // another pass.
                m_isFinalized = true;
                try {
                    m_logHandler.debug(LOGGER, "Starting final consolidation.");
                    m_consolidator.run();
                    m_logHandler.debug(LOGGER, log("Final consolidation complete.")
                      .withDuration(startTime).toString());
                } catch (final Throwable e) {
                    // Failures of the final pass are logged and swallowed, so the caller still
                    // gets true.
                    m_logHandler.debug(LOGGER, log("Final consolidation failed.").withDuration(startTime).toString(), e);
                }
            }
            // Cleared on both branches, so a pass that was already queued before finalization
            // iterates an empty set and does not reschedule.
            m_scanConsolidatables.clear();
        } finally {
            m_consolidationLock.unlock();
        }
        m_logHandler.trace(LOGGER, "Exit finalizeConsolidation()");
        return true;
    }

    @Override
    public synchronized void subscribe(final IScanConsolidatable scanConsolidatable) {
        Objects.requireNonNull(scanConsolidatable, "The scan consolidatable cannot be null.");
        // A duplicate is logged and ignored rather than added again.
        if (m_scanConsolidatables.contains(scanConsolidatable)) {
            LogContext context = context("EngineInfo", scanConsolidatable.getEngineInfo());
            m_logHandler.warn(LOGGER, log("Scan already subscribed.").with(context).toString());
            return;
        }

        m_scanConsolidatables.add(scanConsolidatable);
    }

    @Override
    public synchronized void unsubscribe(final IScanConsolidatable scanConsolidatable) {
        // Unlike subscribe, a null argument raises IllegalArgumentException rather than
        // NullPointerException.
        if (null == scanConsolidatable) {
            throw new IllegalArgumentException("The scan consolidatable being unsubscribed cannot be null.");
        }

        if (!m_scanConsolidatables.contains(scanConsolidatable)) {
            LogContext context = context("EngineInfo", scanConsolidatable.getEngineInfo());
            m_logHandler.warn(LOGGER, log("Unsubscribing unknown scan.").with(context).toString());
            return;
        }

        // Only marks the entry; it stays subscribed until a pass consolidates it, fetches its
        // result and removes it.
        m_markedForRemoval.add(scanConsolidatable);

    }

    @Override
    public void waitForConsolidationOnce() {
        m_consolidationLock.lock();
        try {
            final long startTime = System.currentTimeMillis();
            // Captured before waiting so the finally block logs completion only when this call
            // actually waited.
            final boolean scanWasAlreadyFinalized = m_isFinalized;
            try {
                if (m_isFinalized) {
                    m_logHandler.warn(LOGGER, "Consolidation already finalized.");
                } else {
                    m_logHandler.debug(LOGGER, "Waiting for consolidation.");
                    // await releases the lock while blocked, so the pass can take it, and
                    // reacquires it before returning; the wake comes from signalAll at the end of
                    // the next pass.
                    m_consolidationPassCompleted.await();
                    m_logHandler.debug(LOGGER, log("Waiting for consolidation complete.").withDuration(startTime).toString());
                }
            } catch (final InterruptedException e) {
                // The interrupt is logged and the method then returns normally.
                m_logHandler.warn(LOGGER, log("Waiting for consolidation interrupted.").withDuration(startTime).toString());
            } finally {
                if (!scanWasAlreadyFinalized) {
                    m_logHandler.debug(LOGGER, log("Waiting for consolidation complete.").withDuration(startTime).toString());
                }
            }
        } finally {
            m_consolidationLock.unlock();
        }
    }

    private class ScanConsolidatorRunnable implements Runnable {
        @Override
        public void run() {
            m_consolidationLock.lock();
            try {
                final long startTime = System.currentTimeMillis();
                m_logHandler.debug(LOGGER, "Consolidation manager started.");
                try {
                    for (final IScanConsolidatable scanConsolidatable : m_scanConsolidatables) {
                        final boolean needsFinalizing = m_markedForRemoval.contains(scanConsolidatable);
                        // An entry is consolidated when incremental consolidation is on, when it
                        // is for a local scan, or when it is marked; with incremental off, for
                        // example, a remote unmarked entry is skipped in this pass.
                        if (m_isIncrementalEnabled || scanConsolidatable.isForLocalScan() || needsFinalizing) {
                            final long taskStartTime = System.currentTimeMillis();
                            m_logHandler.debug(LOGGER, log("Consolidation started.").with(context(scanConsolidatable.getEngineSubScanID().getEngineID())));
                            scanConsolidatable.consolidate();
                            m_logHandler.debug(LOGGER, log("Consolidation completed.").withDuration(taskStartTime).with(context(scanConsolidatable.getEngineSubScanID().getEngineID())));
                            if (needsFinalizing) {
                                // A marked entry is removed only after its last consolidate and
                                // fetch both succeed; if either throws, the pass aborts and the
                                // entry stays for a later pass.
                                scanConsolidatable.fetchACESResult();
                                m_scanConsolidatables.remove(scanConsolidatable);
                                if (m_cleanUpFailureJob != null)
                                {
                                    m_cleanUpFailureJob.run();
                                    m_cleanUpFailureJob = null;
                                    m_logHandler.info(LOGGER, log("CleanUp resumed scan : ").with(context(scanConsolidatable.getRemoteScanID()), context(scanConsolidatable.getEngineSubScanID().getEngineID())));
                                }
                                                        
                            }
                        }
                    }
                    // The size is counted after removals, so entries finalized in this pass are
                    // not included.
                    if (!m_scanConsolidatables.isEmpty()) {
                        m_logHandler.debug(LOGGER, log("Consolidation completed for {} scans.").withDuration(startTime).toString(), m_scanConsolidatables.size());
                    }
                } catch (final Throwable e) {
                    m_logHandler.error(LOGGER, log("Consolidation manager failed.").withDuration(startTime).toString(), e);
                    // Rethrown after logging, but the finally block below still reschedules and
                    // signals waiters first.
                    throw e;
                } finally {
                    try {
                        if (!m_isFinalized) {
                            m_logHandler.debug(LOGGER, "Registering consolidation manager.");
                            // Each pass registers the next, so passes run one service delay apart
                            // until finalized.
                            m_service.registerConsolidation(m_consolidator);
                        }
                        m_consolidationPassCompleted.signalAll();
                    } catch (Throwable e) {
                        // Errors here are only logged, so an exception being rethrown from the
                        // pass is not replaced.
                        m_logHandler.error(LOGGER, "Registration of consolidation task failed.", e);
                    }
                }
            } finally {
                m_consolidationLock.unlock();
            }

        }
    }
}
