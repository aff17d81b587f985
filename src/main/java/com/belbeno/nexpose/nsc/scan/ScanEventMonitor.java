/*
 * Keeps, for each tracked scan, a hash of a few statistics fields in a concurrent map. The first
 * addScan call schedules one recurring task on the supplied pool. Each run fetches fresh
 * statistics per scan, compares their hash with the stored one, and on a change stores the new
 * hash and posts an UPDATED ScanEvent. The service provider and event bus are used only inside
 * that task, so both setters must be called before the first run, which comes 30 seconds after
 * scheduling. destroy shuts down the supplied pool itself.
 */
package com.belbeno.nexpose.nsc.scan;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER_LOGSINK;

import com.google.common.eventbus.EventBus;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;
import com.belbeno.nexpose.events.domain.ScanEvent;
import com.belbeno.nexpose.scan.IScanDataServiceProvider;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.util.PropertyUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.DisposableBean;

/**
 * A thread that executes regularly and gets scan statistics for
 * ongoing scans.  It looks for statistic changes and then posts
 * an event to the bus that can be listened to
 *
 */
public class ScanEventMonitor
    implements DisposableBean
{
    private static final String SCAN_EVENT_MONITOR_POLL_DURATION = "com.belbeno.nexpose.nsc.scan.scan.event.monitor.poll.duration";
    /**
     * Used as both the initial delay and the gap between polls, so a newly added scan is first
     * checked after 30 seconds.
     */
    private final long m_scanPollDurationSeconds = 30L;
    private IScanDataServiceProvider      m_scanDataServiceProvider;
    private EventBus                      m_eventBus;
    private final ScheduledThreadPoolExecutor m_scheduledThreadPool;
    /**
     * Each value is the last hash seen for the scan; addScan stores 0 as a starting marker, so the
     * first poll whose hash differs from 0 posts an event.
     */
    private final Map<SiloScanID, Integer>    m_scanStatisticsHash = new ConcurrentHashMap<>();
    /**
     * getAndSet makes exactly one caller schedule the polling task, even when addScan is called
     * concurrently.
     */
    private final AtomicBoolean m_isInitialized = new AtomicBoolean(false);

    public ScanEventMonitor(ScheduledThreadPoolExecutor scheduledThreadPool)
    {
        m_scheduledThreadPool = scheduledThreadPool;
        PropertyUtils.getLong(SCAN_EVENT_MONITOR_POLL_DURATION, 0L, 600L, 30L, DEFAULT_LOGGER_LOGSINK);
    }

    public void setScanDataServiceProvider(IScanDataServiceProvider scanDataServiceProvider)
    {
        m_scanDataServiceProvider = scanDataServiceProvider;
    }

    public void setEventBus(EventBus eventBus)
    {
        m_eventBus = eventBus;
    }

    public void addScan(SiloScanID id)
    {
        if (!m_isInitialized.getAndSet(true)) {
            // An exception escaping a fixed-delay task cancels all later runs, so the whole body
            // is wrapped in a catch. The task is never cancelled on its own and stops only when
            // the pool shuts down.
            m_scheduledThreadPool.scheduleWithFixedDelay(() -> {
                try {
                    // Iterates over a copy, so scans added or removed during a poll do not change
                    // this pass.
                    for (Entry<SiloScanID, Integer> entry : new HashMap<>(m_scanStatisticsHash).entrySet()) {
                        final Integer currentHash = entry.getValue();
                        ScanStatistics statistics = null;
                        try {
                            statistics = m_scanDataServiceProvider.getScanDataService().getScanStatistics(entry.getKey());
                        } catch (Exception e) {
                            DEFAULT_LOGGER.warn("Failed to get scan statistics for {}", entry.getKey());
                            // A scan whose statistics cannot be fetched is dropped from tracking
                            // and produces no more events unless it is added again.
                            m_scanStatisticsHash.remove(entry.getKey());
                        }
                        if (statistics != null) {
                            int newHash = hashStatistics(statistics);
                            // Example: a scan added with 0 whose first fetched statistics hash to
                            // 12345 differs, so 12345 is stored and one event is posted; later
                            // identical polls post nothing.
                            if (!Integer.valueOf(newHash).equals(currentHash)) {
                                m_scanStatisticsHash.put(entry.getKey(), hashStatistics(statistics));
                                postScanEvent(entry.getKey());
                            }
                        }
                    }
                } catch (Exception e) {
                    DEFAULT_LOGGER.warn("An error occurred while retrieving scan statistics. Continuing execution of further runs.");
                }
            }, m_scanPollDurationSeconds, m_scanPollDurationSeconds, TimeUnit.SECONDS);
        }
        // Runs on every call, so adding an already tracked scan resets its hash to 0 and forces an
        // event at the next change from 0.
        m_scanStatisticsHash.put(id, 0);
    }

    public void removeScan(SiloScanID id)
    {
        m_scanStatisticsHash.remove(id);
    }

    @Override
    public void destroy()
    {
        DEFAULT_LOGGER.warn("Shutting down the scheduled executor pool for the scan event monitor.");
        // Shuts down the injected pool, including any other tasks scheduled on it, then waits up
        // to 60 seconds for running work to finish.
        m_scheduledThreadPool.shutdown();
        try {
            m_scheduledThreadPool.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            DEFAULT_LOGGER.warn("Interrupted during awaiting termination of the scan event monitor thread pool");
        }
    }

    private int hashStatistics(ScanStatistics statistics)
    {
        if (statistics == null) {
            return 0;
        }
        // Only these five fields take part, so changes to any other statistic never produce an
        // event.
        return Objects.hash(
                statistics.startTime(),
                statistics.finishReason(),
                statistics.getVulnerabilityCount(),
                statistics.status(),
                statistics.getCompletedNodeCount());

    }

    private void postScanEvent(SiloScanID id)
    {
        try {
            // The post runs synchronously on the polling thread inside an admin task for the
            // scan's silo. A failure is logged without its stack trace, and the stored hash stays
            // updated, so the event is not retried.
            new AdminSiloTask("post-scan-event", id.getSiloID(), () -> {
                m_eventBus.post(new ScanEvent(id.getSiloID(), new ScanID(id.getID()), NexposeDomainSiloEventAction.UPDATED));
                return null;
            }).runSynchronously();
        } catch (Throwable t) {
            DEFAULT_LOGGER.warn("Failed to post scan event for scan {}", id);
        }
    }
}
