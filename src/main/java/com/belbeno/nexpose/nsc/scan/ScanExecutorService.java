package com.belbeno.nexpose.nsc.scan;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER_LOGSINK;

import com.belbeno.util.PropertyUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public class ScanExecutorService
{
    /**
     * Static fields initialise in textual order, so AWAIT_TERMINATION_TIMEOUT is still 0 while
     * this instance is built; the constructors must not read it.
     */
    private static final ScanExecutorService THIS = new ScanExecutorService();
    /**
     * Read once at class load and used only by shutdown().
     */
    private static final int AWAIT_TERMINATION_TIMEOUT = PropertyUtils.getInteger("com.belbeno.nexpose.nsc.scanExecutorService.terminationTimeout", 1, 1000, 180, DEFAULT_LOGGER_LOGSINK); // In seconds.

    private final Object m_scheduledThreadPoolExecutorMonitorThreadLock = new Object();
    private final int m_minimumCoreThreadPoolSize;
    private final int m_maximumCoreThreadPoolSize;
    private final boolean m_monitorEnabled;
    private final int m_monitorInterval;
    private final int m_monitorCoreThreadPoolSizeIncreaseOnSaturation;
    private final ThreadFactory m_threadFactory = new CustomizableThreadFactory("scan-executor-service-");
    private final ScheduledThreadPoolExecutor m_scheduledThreadPoolExecutor;
    /**
     * Created even when the monitor is disabled, so shutdown() can interrupt and join it without a
     * null check.
     */
    private final Thread m_scheduledThreadPoolExecutorMonitorThread;

    public static ScanExecutorService getInstance()
    {
        return THIS;
    }

    /**
     * Gets the minimum size the core thread pool can be.
     *
     * @return Minimum size the core thread pool can be.
     */
    public int getMinimumCorePoolSize()
    {
        return m_minimumCoreThreadPoolSize;
    }

    /**
     * Gets the maximum size the core thread pool can be.
     *
     * @return Maximum size the core thread pool can be.
     */
    public int getMaximumCorePoolSize()
    {
        return m_maximumCoreThreadPoolSize;
    }

    /**
     * Gets the size of the core thread pool.
     *
     * @return Size of the core thread pool.
     */
    public synchronized int getCorePoolSize()
    {
        return m_scheduledThreadPoolExecutor.getCorePoolSize();
    }

    /**
     * Gets the interval between monitor iterations in milliseconds.
     *
     * @return The interval between monitor iterations in milliseconds.
     */
    public  int getMonitorInterval()
    {
        return m_monitorInterval;
    }

    /**
     * Gets the increase amount to apply to the core thread pool size during a thread pool full iteration of the scan
     * executor service monitor.
     *
     * @return The increase amount to apply to the core thread pool size during a thread pool full iteration of the scan
     *  executor service monitor.
     */
    public int getMonitorCoreThreadPoolSizeIncreaseOnSaturation()
    {
        return m_monitorCoreThreadPoolSizeIncreaseOnSaturation;
    }

    /**
     * Indicates whether the scan executor service monitor is enabled.
     *
     * @return <code>true</code> if the scan executor service monitor is enabled; otherwise <code>false</code>.
     */
    public boolean isMonitorEnabled()
    {
        return m_monitorEnabled;
    }

    /**
     * Sets the size of the core thread pool with respect to the minimum and maximum core pool sizes.
     *
     * @param poolSize Size of the core thread pool.
     */
    public synchronized void setCorePoolSize(int poolSize)
    {
        int corePoolSize = m_scheduledThreadPoolExecutor.getCorePoolSize();

        if(poolSize < m_minimumCoreThreadPoolSize)
            m_scheduledThreadPoolExecutor.setCorePoolSize(m_minimumCoreThreadPoolSize);
        else if(poolSize > m_maximumCoreThreadPoolSize)
            m_scheduledThreadPoolExecutor.setCorePoolSize(m_maximumCoreThreadPoolSize);
        else if(poolSize != corePoolSize)
            m_scheduledThreadPoolExecutor.setCorePoolSize(poolSize);

        int newCorePoolSize = m_scheduledThreadPoolExecutor.getCorePoolSize();

        // Logs only when the size really changed, so a saturated monitor asking again at the
        // maximum stays quiet.
        if(newCorePoolSize != corePoolSize)
            DEFAULT_LOGGER.info("Scan executor service thread pool size is now " + newCorePoolSize + ".");
    }

    /**
     * @see java.util.concurrent.ScheduledThreadPoolExecutor#schedule(java.lang.Runnable, long, java.util.concurrent.TimeUnit)
     */
    public ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit)
    {
        return m_scheduledThreadPoolExecutor.schedule(runnable, delay, unit);
    }

    /**
     * Shuts the scan executor service down.
     */
    public void shutdown()
    {
        // The monitor is stopped first so it cannot grow the pool after shutdownNow(). Joining a
        // thread that was never started returns at once.
        m_scheduledThreadPoolExecutorMonitorThread.interrupt();

        try
        {
            m_scheduledThreadPoolExecutorMonitorThread.join();
        }
        catch(InterruptedException e)
        {
            DEFAULT_LOGGER.warn("Interrupted while waiting for the scan executor service monitor to stop.");
        }

        // Cancels queued tasks and interrupts running ones rather than letting them finish.
        m_scheduledThreadPoolExecutor.shutdownNow();

        try
        {
            m_scheduledThreadPoolExecutor.awaitTermination(AWAIT_TERMINATION_TIMEOUT, TimeUnit.SECONDS);
        }
        catch(InterruptedException e)
        {
            DEFAULT_LOGGER.warn("Interrupted while waiting for the scan executor service to stop.");
        }
    }

    /**
     * Waits on the scan executor service monitor thread to finish an iteration.
     *
     * @throws InterruptedException if another thread has interrupted the current thread.  The <em>interrupted status</em>
     * of the current thread will be cleared when this exception is thrown.
     */
    public void waitOnMonitorIteraction() throws InterruptedException
    {
        synchronized(m_scheduledThreadPoolExecutorMonitorThreadLock)
        {
            m_scheduledThreadPoolExecutorMonitorThreadLock.wait();
        }
    }

    /**
     * Constructs a <code>ScanExecutorService</code> object.  The scan executor service minimum and maximum thread pool sizes
     * and monitor properties are set using defaults or the values are set from properties.
     */
    protected ScanExecutorService()
    {
        // The interval bounds convert to 10000 and 60000 milliseconds, and the default is 10000.
        this(PropertyUtils.getInteger("com.belbeno.nexpose.nsc.scanExecutorService.minimumCorePoolSize", 1, 1000, 10, DEFAULT_LOGGER_LOGSINK),
                PropertyUtils.getInteger("com.belbeno.nexpose.nsc.scanExecutorService.maximumCorePoolSize", 10, 1000, 300, DEFAULT_LOGGER_LOGSINK),
                PropertyUtils.getBoolean("com.belbeno.nexpose.nsc.scanExecutorService.monitorEnabled", true, DEFAULT_LOGGER_LOGSINK),
                PropertyUtils.getInteger("com.belbeno.nexpose.nsc.scanExecutorService.monitorInterval",
                        (int)TimeUnit.MILLISECONDS.convert(10L, TimeUnit.SECONDS),
                        (int)TimeUnit.MILLISECONDS.convert(1L, TimeUnit.MINUTES),
                        (int)TimeUnit.MILLISECONDS.convert(10L, TimeUnit.SECONDS), DEFAULT_LOGGER_LOGSINK),
                PropertyUtils.getInteger("com.belbeno.nexpose.nsc.scanExecutorService.monitorCorePoolSizeIncreaseOnSaturation", 0, 1000, 10, DEFAULT_LOGGER_LOGSINK));
    }

    /**
     * Constructs a <code>ScanExecutorService</code> object.
     *
     * @param minimumCorePoolSize Minimum size the core thread pool can be.
     * @param maximumCorePoolSize Maximum size the core thread pool can be.
     * @param monitorEnabled Enables the scan executor service monitor.
     * @param monitorInterval Interval between scan executor service monitor iterations (in milliseconds).
     * @param monitorCoreThreadPoolSizeIncreaseOnSaturation Increase amount to apply to the core thread pool size during
     *  a thread pool full iteration of the scan executor service monitor.
     */
    protected ScanExecutorService(int minimumCorePoolSize, int maximumCorePoolSize, boolean monitorEnabled, int monitorInterval, int monitorCoreThreadPoolSizeIncreaseOnSaturation)
    {
        // This check and the next test the same condition against the original arguments, so an
        // inverted pair is swapped: minimum 50 and maximum 20 become 20 and 50.
        if(minimumCorePoolSize > maximumCorePoolSize)
        {
            DEFAULT_LOGGER.info("Minimum core pool size invalid.  Using " + maximumCorePoolSize + " instead.");
            m_minimumCoreThreadPoolSize = maximumCorePoolSize;
        }
        else
            m_minimumCoreThreadPoolSize = minimumCorePoolSize;

        if(maximumCorePoolSize < minimumCorePoolSize)
        {
            DEFAULT_LOGGER.info("Maximum core pool size invalid.  Using " + minimumCorePoolSize + " instead.");
            m_maximumCoreThreadPoolSize = minimumCorePoolSize;
        }
        else
            m_maximumCoreThreadPoolSize = maximumCorePoolSize;

        m_monitorEnabled = monitorEnabled;
        m_monitorInterval = monitorInterval;
        m_monitorCoreThreadPoolSizeIncreaseOnSaturation = monitorCoreThreadPoolSizeIncreaseOnSaturation;
        // The pool starts at the minimum. A ScheduledThreadPoolExecutor runs only core threads, so
        // the monitor grows capacity by raising the core size.
        m_scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(m_minimumCoreThreadPoolSize, m_threadFactory);
        m_scheduledThreadPoolExecutorMonitorThread = m_threadFactory.newThread(new ScanExecutorServiceMonitor());

        if(m_monitorEnabled)
            m_scheduledThreadPoolExecutorMonitorThread.start();
    }

    private class ScanExecutorServiceMonitor implements Runnable
    {
        /**
         * Together with m_lastLogTime, this suppresses identical debug lines. An unchanged line is
         * repeated at most every 300000 ms (five minutes).
         */
        private String m_lastLogMessage = null;
        private long m_lastLogTime = 0;
        private long m_maxSilentInterval = TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);

        @Override
        public void run()
        {
            DEFAULT_LOGGER.info("Scan executor service monitor started.");

            Thread thread = Thread.currentThread();

            // Sleep clears the interrupted status when it throws, so the catch must break; this
            // check only covers an interrupt that arrives while awake.
            while(!thread.isInterrupted())
            {
                try
                {
                    Thread.sleep(m_monitorInterval);
                }
                catch(InterruptedException e)
                {
                    DEFAULT_LOGGER.info("Scan executor service monitor interrupted.");
                    break;
                }

                // Holding the lock keeps waiters in waitOnMonitorIteraction from missing the
                // notifyAll at the end of this iteration.
                synchronized(m_scheduledThreadPoolExecutorMonitorThreadLock)
                {
                    int activeCount = m_scheduledThreadPoolExecutor.getActiveCount();
                    int corePoolSize = m_scheduledThreadPoolExecutor.getCorePoolSize();

                    if(DEFAULT_LOGGER.isDebugEnabled())
                    {
                        long completedTaskCount = m_scheduledThreadPoolExecutor.getCompletedTaskCount();
                        BlockingQueue queue = m_scheduledThreadPoolExecutor.getQueue();
                        String s = String.format("activeCount=%d completedTaskCount=%d corePoolSize=%d queueSize=%d", activeCount, completedTaskCount, corePoolSize, queue.size());
                        long currentTimeMillis = System.currentTimeMillis();

                        // Only log a debug message when a non-current message is available or when its been longer then maxSilentInterval ms since the last update.
                        if(!s.equals(m_lastLogMessage) || (currentTimeMillis - m_lastLogTime) > m_maxSilentInterval)
                        {
                            m_lastLogTime = currentTimeMillis;
                            m_lastLogMessage = s;
                            DEFAULT_LOGGER.debug(s);
                        }
                    }

                    // An increase of 0 turns growth off. The pool is never shrunk here.
                    if(m_monitorCoreThreadPoolSizeIncreaseOnSaturation > 0)
                    {
                        // A busy thread for every core slot counts as saturation: core 10, active
                        // 10 and increase 10 request 20, clamped to the maximum.
                        if(activeCount >= corePoolSize)
                            setCorePoolSize(corePoolSize + m_monitorCoreThreadPoolSizeIncreaseOnSaturation);
                    }

                    // Notifies on every iteration, whether or not the size changed.
                    m_scheduledThreadPoolExecutorMonitorThreadLock.notifyAll();
                }
            }

            DEFAULT_LOGGER.info("Scan executor service monitor stopped.");
        }
    }
}
