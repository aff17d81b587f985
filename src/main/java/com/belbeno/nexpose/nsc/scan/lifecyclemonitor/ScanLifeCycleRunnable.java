package com.belbeno.nexpose.nsc.scan.lifecyclemonitor;

import com.belbeno.logging.LogContext;
import com.belbeno.logging.handlers.ContextLogHandler;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.scan.IScanCompletionCallback;
import com.belbeno.nexpose.nsc.scan.multiengine.ISubScanLifeCycle;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.nexpose.scan.lifecycle.IScanLifeCycleMonitor;
import com.belbeno.nexpose.scan.multiengine.IScan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Runnable that checks if a sub scan has completed.
 * If the sub scan has completed, the callback is used to signal the scan completion.
 * If the sub scan has not completed, the scan is re-registered with the monitor.
 * 
 */
public class ScanLifeCycleRunnable implements Runnable {

    private final IScanCompletionCallback m_callback;
    // sub scan LifeCycle class
    private final ISubScanLifeCycle m_subScanLifeCycle;
    // scan pool scan class
    private final IScan m_scan;
    // life cycle monitor (callback)
    private final IScanLifeCycleMonitor m_monitor;

    private static final Logger LOGGER = LoggerFactory.getLogger(ScanLifeCycleRunnable.class);

    private final ContextLogHandler m_contextLogHandler;

    /**
     * Compared as a substring of the exception message. A match ends polling instead of retrying.
     */
    private static final String UNRECOVERABLE_EXCEPTION_TEXT = "not authorized to access scan";

    private IScanCompletionReporter m_reporter;

    public ScanLifeCycleRunnable(IScan scan, ISubScanLifeCycle subScanLifeCycle, IScanCompletionCallback callback, IScanLifeCycleMonitor monitor) {
        m_scan = scan;
        m_subScanLifeCycle = subScanLifeCycle;
        m_callback = callback;
        m_monitor = monitor;

        m_contextLogHandler = new ContextLogHandler(LogContext.context("Silo ID", m_scan.getSiloID()),
                                                    LogContext.context("Scan ID", m_scan.getScanID()),
                                                    LogContext.context("Engine ID", m_subScanLifeCycle.getEngineID()));
        // Taken from the sub scan life cycle once, at construction. setReporter may replace it
        // later.
        m_reporter = m_subScanLifeCycle.getScanCompletionReporter();
    }

    /**
     * Changes the scan completion reporter.
     * 
     * @param reporter
     *            the new scan completion reporter to switch to.
     */
    public void setReporter(IScanCompletionReporter reporter) {
        m_reporter = reporter;
    }

    @Override
    public void run() {
        try {
            // Read the field once so that the status and the finish reason in this run come from
            // the same reporter, even if setReporter replaces it meanwhile.
            IScanCompletionReporter reporter = m_reporter;
            byte scanStatus = reporter.getScanStatus(m_scan);

            if (ScanStatus.isFinished(scanStatus)) {
                m_contextLogHandler.info(LOGGER,
                                         "Scan completed with status \"{}\".",
                                         ScanStatus.asString(scanStatus));

                // Get the finish reason and hand the scan to the callback.
                String reason = reporter.getScanFinishReason(m_scan);
                // Only finished statuses reach this point. Aborted ones are resumed rather than
                // completed.
                if (ScanStatus.isAborted(scanStatus)) {
                    // resume the failed scan.
                    m_callback.resumeFailedScan(m_scan, m_subScanLifeCycle, scanStatus, reason);
                } else {
                    // call completeScan with the correct status.
                    m_callback.completeScan(m_scan, m_subScanLifeCycle, scanStatus, reason);
                }
            } else {
                // Not finished yet, so check again after the monitor's delay. This repeats until a
                // finished status or an unrecoverable error.
                m_monitor.registerScan(this);
            }
        } catch (Exception except) {
            // Exceptions thrown by the callbacks land here as well. Unless their message matches,
            // they cause another registration and therefore a repeat of the callback.
            m_contextLogHandler.error(LOGGER, "Error checking if scan is completed.", except);
            if (isUnrecoverable(except)) {
                m_contextLogHandler.info(LOGGER,
                                         LogUtils.format("The scan no longer exists on the engine, aborting scan.", LogUtils.forScan(m_scan.getScanID())));

                // complete the scan with a fixed status and explanation
                String message = "The console was unable to retrieve the scan from the engine. This might be because the scan no longer exists.";
                // The status byte is passed as is. This path does not register again, so polling
                // stops here.
                m_callback.completeScan(m_scan, m_subScanLifeCycle, (byte) 4, message);
            } else {
                // unknown error, retry
                m_monitor.registerScan(this);
            }
        }
    }

    /**
     * @return true if the exception signifies that the scans being managed are no longer known to be extant by the engine.
     */
    boolean isUnrecoverable(Throwable throwable) {
        // A null message counts as recoverable, so the scan is retried.
        return (throwable.getMessage() != null && throwable.getMessage().contains(UNRECOVERABLE_EXCEPTION_TEXT));
    }
}
