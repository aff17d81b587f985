/*
 * Gives the console a stable identity and runs a periodic message-exchange task for each scan
 * engine on one shared scheduled pool. The constructor resolves the console id from
 * conf/scan-pool.properties under the given directory. If that file holds no valid id, a new UUID
 * is written back to it. A null directory gives a random id that is not stored. setNseManager must
 * be called before start(). start() schedules a MessageExchangeThread for each non-hosted
 * NSEScanManager, and addNSEScanManager and removeNSEScanManager add or cancel tasks later. stop()
 * shuts the pool down. Every access to the engine-to-future map synchronizes on the map itself.
 */
package com.belbeno.nexpose.nsc.scan.pool;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.nsc.NSEManager;
import com.belbeno.nexpose.nsc.NSEScanManager;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.nexpose.scan.pool.BaseScanPoolManager;
import com.belbeno.nexpose.scan.pool.IScanPoolMessageManager;
import com.belbeno.nexpose.scan.pool.id.ScanPoolConsoleID;
import com.belbeno.util.PropertyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Scanpool manager
 */
public class ScanPoolManager extends BaseScanPoolManager
{
    private static final String DO_MESSAGE_EXCHANGE_THREAD_POOL_SIZE_PROPERTY = "com.belbeno.nsc.scanpool.do.message.exchange.thread.pool.size";
    /**
     * Read once when the class loads, so changing the property afterwards does not resize an
     * executor that already exists.
     */
    private static final int    DO_MESSAGE_EXCHANGE_THREAD_POOL_SIZE          = PropertyUtils.getInteger(DO_MESSAGE_EXCHANGE_THREAD_POOL_SIZE_PROPERTY, 1, Integer.MAX_VALUE, 10, LoggerConstants.DEFAULT_LOGGER_LOGSINK);

    private final ScanPoolConsoleID m_consoleID;
    /**
     * Spring's CustomizableThreadFactory names each thread with this prefix followed by a counter,
     * which makes exchange threads easy to pick out in thread dumps.
     */
    private final ThreadFactory m_threadFactory = new CustomizableThreadFactory("do-message-exchange-");
    private final ScheduledThreadPoolExecutor m_scheduledThreadPoolExecutor;
    /**
     * Holds one scheduled future per engine id, so a task can be cancelled later and duplicates
     * can be detected. Every use locks on this map.
     */
    private final Map<EngineID, Future<?>> m_engineIDToDoMessageExchangeThread = new HashMap<>();
    private boolean m_isStarted;
    /**
     * Stays null until setNseManager is called. start() throws while it is null.
     */
    private NSEManager m_manager;

    /**
     * @param pm base directory containing conf/scan-pool.properties, or null for a transient console id
     * @param messageManager scan pool message manager
     */
    public ScanPoolManager(File pm, IScanPoolMessageManager messageManager)
    {
        super(messageManager);
        m_consoleID = getConsoleID(pm);
        // The executor exists from construction, so addNSEScanManager can schedule tasks even when
        // start() has not been called.
        m_scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(DO_MESSAGE_EXCHANGE_THREAD_POOL_SIZE, m_threadFactory);
    }

    /**
     * Set the NSE manager
     * @param manager NSE manager
     */
    public void setNseManager(NSEManager manager)
    {
        m_manager = Objects.requireNonNull(manager, "The nse manager cannot be null");
    }

    /**
     * Retrieves the console id
     * @return scan pool console id
     */
    public ScanPoolConsoleID getConsoleID()
    {
        return m_consoleID;
    }

    /**
     * Retrieves the nse manager
     * @return NSE manager
     */
    public NSEManager getNSEManager()
    {
        return m_manager;
    }

    /**
     * Initializes the scan pool manager with the configured nse manager.
     * @return true if successfully started
     */
    public boolean start()
    {
        // A repeated start returns true without scheduling again, so engines already scheduled do
        // not get a second task.
        if (m_isStarted)
        {
            LoggerConstants.DEFAULT_LOGGER.info("The scan pool manager is already started.");
            return true;
        }

        if (m_manager == null)
            throw new IllegalStateException("No NSEManager was setup for this manager");
        // The flag is set before scheduling. If the loop below throws, the manager still reports
        // itself as started.
        m_isStarted = true;

        final Map<EngineID, IScanManager> scanManagers = m_manager.getScanManagers();
        Consumer<EngineID> engineConsumer = new Consumer<EngineID>()
        {
            @Override
            public void accept(EngineID engineID)
            {
                // only non-hosted NSE scan managers get a message exchange thread
                IScanManager manager = scanManagers.get(engineID);
                // instanceof is false for a null lookup and for other IScanManager types, so those
                // engine ids are skipped.
                if (manager instanceof NSEScanManager)
                {
                    final NSEScanManager nseManager = (NSEScanManager) manager;
                    if (nseManager.isHostedScanEngine())
                        return;

                    MessageExchangeThread thread = new MessageExchangeThread(nseManager, getConsoleID(), getMessageManager());
                    // Fixed delay means the first run comes one second after scheduling and each
                    // later run starts one second after the previous one finishes. Runs for the
                    // same engine therefore never overlap.
                    ScheduledFuture<?> future = m_scheduledThreadPoolExecutor.scheduleWithFixedDelay(thread, 1, 1, TimeUnit.SECONDS);
                    m_engineIDToDoMessageExchangeThread.put(engineID, future);
                }
            }
        };

        // The lock is held for the whole loop, so a concurrent add or remove cannot interleave
        // with the initial scheduling.
        synchronized (m_engineIDToDoMessageExchangeThread)
        {
            scanManagers.keySet().forEach(engineConsumer);
        }

        return m_isStarted;
    }

    /**
     * Is the scan pool manager started
     * @return true if started
     */
    public boolean isStarted()
    {
        return m_isStarted;
    }

    /**
     * Stops the scan pool manager
     */
    public void stop()
    {
        if (!m_isStarted)
        {
            LoggerConstants.DEFAULT_LOGGER.info("The scan pool manager is already stopped.");
            return;
        }

        m_isStarted = false;
        // Shutdown rejects new tasks, and by default the periodic tasks are not rescheduled. A run
        // already in progress is allowed to finish.
        m_scheduledThreadPoolExecutor.shutdown();

        try
        {
            // The boolean result is ignored. If tasks are still running after 120 seconds, stop()
            // logs and returns anyway.
            m_scheduledThreadPoolExecutor.awaitTermination(120, TimeUnit.SECONDS);
        }
        catch (InterruptedException ie)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("Interrupted while waiting for the message exchange executor to stop.");
        }

        LoggerConstants.DEFAULT_LOGGER.info("The scan pool manager stopped");
    }

    private ScanPoolConsoleID getConsoleID(File pm)
    {
        // Each call with a null directory yields a different id, because nothing is persisted.
        if (pm == null)
            return new ScanPoolConsoleID(UUID.randomUUID());

        Properties spmProperties = new Properties();
        File confDir = new File(pm, "conf");
        File propertiesFile = new File(confDir, "scan-pool.properties");

        // A missing file leaves the properties empty, so a new id is generated and the file is
        // created.
        if (propertiesFile.exists())
        {
            try (FileInputStream in = new FileInputStream(propertiesFile))
            {
                spmProperties.load(in);
            }
            catch (IOException ioe)
            {
                // A load failure is treated like an empty file. The code goes on to generate an id
                // and overwrite the file.
                LoggerConstants.DEFAULT_LOGGER.warn("The scan pool manager properties file could not be loaded.", ioe);
            }
        }

        if (spmProperties.containsKey("consoleID"))
        {
            try
            {
                // UUID.fromString throws IllegalArgumentException on malformed text, which routes
                // into regeneration below.
                UUID consoleID = UUID.fromString(spmProperties.getProperty("consoleID"));
                return new ScanPoolConsoleID(consoleID);
            }
            catch (IllegalArgumentException iae)
            {
                LoggerConstants.DEFAULT_LOGGER.warn("The scan pool console ID is invalid (regenerating).", iae);
                spmProperties.remove("consoleID");
            }
        }

        // didn't have a console id so we must generate a new id and store it so we can recover consistently on restart
        ScanPoolConsoleID consoleID = new ScanPoolConsoleID(UUID.randomUUID());
        spmProperties.put("consoleID", consoleID.getUUID().toString());

        // The whole property set is written back, so any other keys loaded from the file are kept.
        // If the write fails, for example because the conf directory is missing, the id is still
        // used for this run but the next start generates a different one.
        try (FileOutputStream out = new FileOutputStream(propertiesFile))
        {
            spmProperties.store(out, "The scan pool manager properties file.");
        }
        catch (IOException ioe)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("The scan pool manager properties file could not be created.", ioe);
        }

        return consoleID;
    }

    /**
     * Add nse scan manager
     * @param scanManager new scan manager
     * @throws IOException on I/O failure
     */
    public void addNSEScanManager(NSEScanManager scanManager) throws IOException
    {
        synchronized (m_engineIDToDoMessageExchangeThread)
        {
            EngineID engineID = scanManager.getEngineID();
            // The key check makes repeated adds for one engine a no-op. Unlike start(), this path
            // neither skips hosted engines nor checks the started flag.
            if (!m_engineIDToDoMessageExchangeThread.containsKey(engineID))
            {
                MessageExchangeThread thread = new MessageExchangeThread(scanManager, getConsoleID(), getMessageManager());
                ScheduledFuture<?> future = m_scheduledThreadPoolExecutor.scheduleWithFixedDelay(thread, 1, 1, TimeUnit.SECONDS);
                m_engineIDToDoMessageExchangeThread.put(engineID, future);
            }
        }
    }

    /**
     * Remove nse scan manager
     * @param scanManager scan manager to remove
     */
    public void removeNSEScanManager(NSEScanManager scanManager)
    {
        synchronized (m_engineIDToDoMessageExchangeThread)
        {
            EngineID engineID = scanManager.getEngineID();
            Future<?> oldFuture = m_engineIDToDoMessageExchangeThread.get(engineID);
            // cancel(false) lets a run already in progress complete and stops the later runs. An
            // engine id that was never added is simply ignored.
            if (oldFuture != null)
                oldFuture.cancel(false);

            m_engineIDToDoMessageExchangeThread.remove(engineID);
        }
    }

}
