package com.belbeno.nexpose.engine;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.scan.IScanManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Tracks dead engines by name, polls them every POLL_INTERVAL seconds on a single scheduler
 * thread, and tells every registered pool when an engine dies, revives or is removed.
 */
public class EngineHealthMonitor implements IEngineHealthMonitor, Runnable
{

    /** Registered pools; access is guarded by synchronizing on the set itself. */
    private Set<ScanEnginePool> m_pools;
    /**
     * Keyed by scan engine name. Concurrent because run() iterates it on the scheduler thread
     * while notifications add and remove entries.
     */
    private Map<String,IScanManager> m_deadEngines;
    /** Reusable reference to a scheduler*/
    private ScheduledExecutorService m_service;
    /** Guards m_polling and the decision to schedule the next poll. */
    private final Object m_pollLock = new Object();
    /** True while a poll is pending or running. */
    private boolean m_polling;

    /**
     * In seconds.
     */
    private static final int POLL_INTERVAL = 30;

    public EngineHealthMonitor()
    {
        m_pools = new HashSet<ScanEnginePool>();
        m_deadEngines = new ConcurrentHashMap<String,IScanManager>();
        m_service = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * @return the m_pools
     */
    public Set<ScanEnginePool> getPools()
    {
        return Collections.unmodifiableSet(m_pools);
    }

    /**
     * @param pools the m_pools to set
     */
    public void setPools(Set<ScanEnginePool> pools)
    {
        // Copies the given set, so later changes by the caller do not reach the monitor.
        m_pools = new HashSet<ScanEnginePool>(pools);
    }

    /**
     * @return the m_deadEngines
     */
    public Map<String,IScanManager> getDeadEngines()
    {
        return Collections.unmodifiableMap(m_deadEngines);
    }

    /**
     * @param deadEngines the m_deadEngines to set
     */
    public void setDeadEngines(Map<String,IScanManager> deadEngines)
    {
        // Replacing the map does not start polling. Polling starts only when
        // notifyMonitorDeadEngine adds an engine while no poll is running.
        m_deadEngines = new ConcurrentHashMap<String,IScanManager>(deadEngines);
    }

    // interface implementation of Runnable

    /**
     * Asks each dead engine for its local time. If this is successful, all pools are told that the engine is back in circulation.
     * While dead engines remain, this task reschedules itself to check again in 30 seconds.
     */
    @Override
    public void run()
    {
        //you can't kick anything out of a collection you are iterating over, so collect the recovered engines first.
        HashSet<IScanManager> recoveredEngines = new HashSet<IScanManager>();
        for (IScanManager engine : m_deadEngines.values())
        {
            try
            {
                // A time above -1 means the engine answered. Any exception is swallowed and the
                // engine stays dead until the next poll.
                if (getScanEngineLocalTime(engine) > -1)
                {
                    synchronized (m_pools)
                    {
                        for (ScanEnginePool pool : m_pools)
                        {
                            pool.receiveRevivedEngineNotification(engine);
                        }
                    }
                    recoveredEngines.add(engine);
                }
            }
            catch (Throwable th)
            {}
        }
        // remove all the engines that were recovered.
        for (IScanManager recoveredEngine : recoveredEngines)
        {
            String engine = recoveredEngine.getScanEngineName();
            m_deadEngines.remove(engine);
            LoggerConstants.DEFAULT_LOGGER.info("Engine " + engine + " is available for pools to use");
        }

        //either reschedule or be done here.
        synchronized (m_pollLock)
        {
            if (!m_deadEngines.isEmpty())
            {
                // At most one poll is pending, since a new one is scheduled only here or when no
                // poll was running.
                m_service.schedule(this, POLL_INTERVAL, TimeUnit.SECONDS);
            }
            else
            {
                m_polling = false;
                LoggerConstants.DEFAULT_LOGGER.info("No more dead engines left to monitor...sleeping");
            }
        }
    }

    /**
     * Purges the engine from all pools and removes it from the dead engines it might be on.
     *
     * @param engine
     */
    @Override
    public void notifyRemovedEngine(IScanManager engine) throws IOException
    {
        synchronized (m_pools)
        {
            for (ScanEnginePool pool : m_pools)
            {
                pool.receiveEngineRemovalNotification(engine);
            }
            // the engine may have been on the dead engines list.
            m_deadEngines.remove(engine.getScanEngineName());
        }
    }

    @Override
    public void registerWithEngineMonitor(ScanEnginePool pool)
    {
        if (null == pool)
        {
            throw new IllegalArgumentException("engine pool cannot be null");
        }
        synchronized (m_pools)
        {
            m_pools.add(pool);
        }
    }

    // interface implementation of IEngineHealthMonitor

    /**
     * Notifies all pools of the dead engine so that it can be removed from whatever queues, and monitors it until it comes back.
     *
     * @param engine
     */
    @Override
    public void notifyMonitorDeadEngine(IScanManager engine) throws IOException
    {
        if (null == engine)
        {
            throw new IllegalArgumentException("Dead engine to be notified cannot be null");
        }
        String deadEngineName = engine.getScanEngineName();

        // The name is the dead-engine map key, so null and empty names are rejected.
        if (null == deadEngineName || "".equals(deadEngineName))
        {
            throw new IllegalArgumentException("Notification of dead engine has no engine name");
        }

        LoggerConstants.DEFAULT_LOGGER.info("Detected dead engine " + deadEngineName + ", adding to collection of engines to monitor");
        synchronized (m_pools)
        {
            for (ScanEnginePool pool : m_pools)
            {
                pool.receiveDeadEngineNotification(engine);
            }
        }

        m_deadEngines.put(deadEngineName, engine);

        // Polling starts only when no poll is running; run() reschedules itself while entries
        // remain. This check must come after the put above.
        synchronized (m_pollLock)
        {
            if (!m_polling)
            {
                m_polling = true;
                m_service.schedule(this, POLL_INTERVAL, TimeUnit.SECONDS);
            }
        }
    }

    private long getScanEngineLocalTime(IScanManager engine) throws IOException
    {
        long returnValue;

        IEngineInfo info = engine.getEngineInfo();
        if (null == info)
        {
            // A missing engine info counts as reachable, because the current time is always above
            // -1.
            returnValue = System.currentTimeMillis();//set to current times if we have no engine info.
        }
        else
        {
            returnValue = info.getScanEngineLocalTime();
        }
        return returnValue;
    }

}
