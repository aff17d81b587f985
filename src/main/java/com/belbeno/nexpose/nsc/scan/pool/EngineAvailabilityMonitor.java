/*
 * Keeps a registry of scan engines that can act as pool providers and tells listeners when one is
 * discovered, comes online, goes offline or is removed. The constructor starts a daemon thread
 * that runs EnginePool every ten seconds. Each run compares the engine info service's engine list
 * with the provider map and gathers the differences into lists. It then applies them to the map
 * and fires listener events, all under the map's lock. getAllProviders returns a clone of the map
 * taken under that same lock.
 */
package com.belbeno.nexpose.nsc.scan.pool;

import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.engine.EngineNotFoundException;
import com.belbeno.nexpose.engine.IEngineInfoService;
import com.belbeno.nexpose.engine.NotAnEngineException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSEManager;
import com.belbeno.nexpose.nsc.NSEScanManager;
import com.belbeno.nexpose.scan.IMasterScanManager;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.service.api.IProviderID;
import com.belbeno.service.api.registry.IProviderDataSource;
import com.belbeno.service.api.registry.IProviderDatasourceListener;
import com.belbeno.thread.DaemonThreadFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineAvailabilityMonitor implements IProviderDataSource
{
    /**
     * Taken from NSC by the worker on its first successful run and null until then; the helper
     * methods below assume it is already set.
     */
    private IEngineInfoService m_engineInfoService;
    /**
     * Caches whether each engine supports next-generation pooling. isProviderCapable fills it, and
     * an engine's entry is dropped when it goes offline or is removed, so its next discovery asks
     * the engine again.
     */
    private Map<EngineID, Boolean> m_poolSupportMap = new HashMap<>();
    @SuppressWarnings("BoundedWildcard")
    private HashMap<ProviderID, Boolean> m_providerIDs = new HashMap<>();
    @SuppressWarnings("BoundedWildcard")
    private CopyOnWriteArrayList<IProviderDatasourceListener<ProviderID>> m_providerDatasourceListeners = new CopyOnWriteArrayList<>();

    private static String threadName = "EngineAvailabilityMonitor";

    private static Logger ms_logger = LoggerFactory.getLogger(EngineAvailabilityMonitor.class);

    /**
     * Every instance creates its own scheduler thread the moment it is constructed.
     */
    public EngineAvailabilityMonitor()
    {
        start();
    }

    @Override
    public Type getType()
    {
        return Type.NX_PRIMARY;
    }

    @Override
    public void addDatasourceListener(IProviderDatasourceListener<ProviderID> listener)
    {
        ms_logger.info("Adding datasource listener: {}", listener);
        m_providerDatasourceListeners.addIfAbsent(listener);
    }

    public void removeDatasourceListener(IProviderDatasourceListener<ProviderID> listener)
    {
        m_providerDatasourceListeners.remove(listener);
    }

    @Override
    @SuppressWarnings("BoundedWildcard")
    public Map<ProviderID, Boolean> getAllProviders()
    {
        // Map writes happen only inside the worker's block on this same lock, so a caller never
        // sees a half-applied batch; the shallow clone lets the caller read without holding the
        // lock.
        synchronized (m_providerIDs)
        {
            @SuppressWarnings("BoundedWildcard")
            Map<ProviderID, Boolean> nsciProviders = (Map<ProviderID, Boolean>)m_providerIDs.clone();
            return nsciProviders;
        }
    }


    /* Start a worker thread that keeps the provider map up-to-date. */
    private void start()
    {
        // Start an EnginePool service.
        ScheduledExecutorService enginePoolExecutorService = Executors.newScheduledThreadPool(1, new DaemonThreadFactory(threadName));
        // With fixed delay, the ten seconds count from the end of one run to the start of the
        // next, so runs on this single thread never overlap.
        enginePoolExecutorService.scheduleWithFixedDelay(
                new EnginePool(),
                10L,
                10L,
                TimeUnit.SECONDS
        );
    }

    private class EnginePool implements Runnable
    {
        public void run()
        {
            try
            {
                // Check engine pool service for any new/deleted/disabled engines.
                if (m_engineInfoService == null)
                {
                    // Engine manager is loaded on-demand.
                    if (NSC.getEngineInfoService() == null)
                    {
                        // The map stays untouched and the next scheduled run tries again.
                        return; // Not ready yet.
                    }
                    m_engineInfoService = NSC.getEngineInfoService();
                }

                // Changes are only collected during the two scans and written later in one locked
                // block.
                List<ProviderID> removedProviders = null;
                List<ProviderID> newProviders = null;
                List<ProviderID> offlineProviders = null;
                List<ProviderID> becameOnline = null;

                // All engines known to NSC.
                Collection<EngineID> engines = m_engineInfoService.getEngineIDs();

                // Look for new engines.
                for (EngineID engineID : engines)
                {
                    // This ID is built only to probe the map. Because equality ignores the name, a
                    // renamed engine still matches its entry, and the map keeps the old key with
                    // the old name.
                    ProviderID tmpProviderID = new ProviderID(engineID, m_engineInfoService.getScanEngineName(engineID));
                    // Capability is asked only for engines not yet in the map, so an engine
                    // rejected once is checked again on every run.
                    if (!m_providerIDs.containsKey(tmpProviderID) && isProviderCapable(engineID) && !isDeletedEngine(engineID))
                    {
                        if (newProviders == null)
                        {
                            newProviders = new ArrayList<>();
                        }
                        newProviders.add(tmpProviderID);

                        // New capable engines are marked as "online".
                        if (becameOnline == null)
                        {
                            becameOnline = new ArrayList<>();
                        }
                        // A new engine goes into both lists, so the update block stores false and
                        // then true, and listeners get discovered followed by online.
                        becameOnline.add(tmpProviderID);
                        EngineID eid = engineID;
                        // If this throws, the catch at the end of run abandons the whole pass:
                        // nothing gathered so far reaches the map or the listeners.
                        updateEngineStatistics(eid);
                    }
                }

                // Look for removed, deleted or blocked engines.
                for (Map.Entry<ProviderID, Boolean> providerIDStateEntry : m_providerIDs.entrySet())
                {
                    ProviderID providerID = providerIDStateEntry.getKey();
                    EngineID eid = providerID.getEngineID();
                    if (!engines.contains(eid) || isDeletedEngine(eid))
                    {
                        // Removed (deleted, detached) engine.
                        ms_logger.info("Engine has been removed (or deleted): " + eid);

                        if (removedProviders == null)
                        {
                            removedProviders = new ArrayList<>();
                        }
                        removedProviders.add(providerID);

                        // Only entries stored as online also get an offline event, so listeners
                        // see offline then removed; entries already offline go straight to
                        // removed.
                        if (providerIDStateEntry.getValue())
                        {
                            // Removed online engine, mark as "offline".
                            if (offlineProviders == null)
                            {
                                offlineProviders = new ArrayList<>();
                            }
                            offlineProviders.add(providerID);
                            m_poolSupportMap.remove(eid);
                        }
                    }
                    else if (!isOnlineEngine(eid) && providerIDStateEntry.getValue())
                    {
                        // Engine has gone offline.
                        ms_logger.info("Engine has gone offline: " + eid);
                        if (offlineProviders == null)
                        {
                            offlineProviders = new ArrayList<>();
                        }
                        offlineProviders.add(providerID);
                        m_poolSupportMap.remove(eid);
                    }
                    else if (isOnlineEngine(eid) && !providerIDStateEntry.getValue())
                    {
                        // Engine is back online.
                        ms_logger.info("Engine has gone ONLINE: " + eid);

                        if (becameOnline == null)
                        {
                            becameOnline = new ArrayList<>();
                        }
                        becameOnline.add(providerID);
                        updateEngineStatistics(eid);
                    }
                }

                // Update the state of the external registry
                synchronized (m_providerIDs)
                {
                    // Note: Ordering here is important when a single provider is written with multiple events
                    //       set the most important one last.
                    //=========================================================
                    if (newProviders != null)
                    {
                        for (ProviderID providerID : newProviders)
                        {
                            m_providerIDs.put(providerID, false); // Default to offline.
                            fireNewProvider(providerID);
                        }
                    }

                    if (becameOnline != null)
                    {
                        for (ProviderID providerID : becameOnline)
                        {
                            m_providerIDs.put(providerID, true);
                            fireProviderOnline(providerID);
                        }
                    }

                    if (offlineProviders != null)
                    {
                        for (ProviderID providerID : offlineProviders)
                        {
                            m_providerIDs.put(providerID, false);
                            fireProviderOffline(providerID);
                        }
                    }

                    if (removedProviders != null)
                    {
                        for (ProviderID providerID : removedProviders)
                        {
                            m_providerIDs.remove(providerID);
                            fireProviderRemoved(providerID);
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                // Catching Throwable keeps the schedule alive: an exception escaping run would
                // suppress every later execution.
                ms_logger.error("Error executing EnginePool task: ", t);
            }
        }
    }

    /**
     * True when a fresh fetch of the engine list no longer contains the ID.
     */
    private boolean isDeletedEngine(EngineID eid)
    {
        return !m_engineInfoService.getEngineIDs().contains(eid);
    }

    /**
     * Local and hosted engines never count as online; any other engine counts only if a fresh
     * status query returns 65. Lookup failures, I/O errors and NullPointerException all read as
     * offline instead of aborting the run.
     */
    private boolean isOnlineEngine(EngineID engineID)
    {
        try
        {
            if (m_engineInfoService.isLocalScanEngine(engineID))
            {
                return false;
            }

            if (m_engineInfoService.isHostedScanEngine(engineID))
            {
                return false;
            }

            return (m_engineInfoService.updateScanEngineStatus(engineID) == 65);
        }
        catch (EngineNotFoundException | NotAnEngineException | IOException | NullPointerException e)
        {
            // Ignore, engine not available.
            return false;
        }
    }

    /**
     * Hosted engines and engines whose status is 80 are rejected before the cache is read, so the
     * status query runs on every call; only after it passes is a cached answer reused.
     */
    private boolean isProviderCapable(EngineID engineID)
    {
        try
        {
            if (m_engineInfoService.isHostedScanEngine(engineID))
            {
                return false;
            }
            else if (m_engineInfoService.updateScanEngineStatus(engineID) == 80)
            {
                // Engine is incompatible with this console - not capable of pooling.
                return false;
            }

            // If we know whether or not we can pool to the engine, return the known value.
            if (m_poolSupportMap.get(engineID) != null)
            {
                return m_poolSupportMap.get(engineID);
            }

            // Get the engine OS
            m_engineInfoService.getOS(engineID);
            IMasterScanManager scanMgr = NSC.getScanManager();

            // Returning false here caches nothing, so the engine is asked again on the next run.
            if (scanMgr == null)
            {
                return false;
            }

            IScanManager engineScanMgr = scanMgr.getScanManager(engineID);

            if (!(engineScanMgr instanceof NSEScanManager))
            {
                return false;
            }

            boolean enableAsPool = false;

            enableAsPool = ((NSEScanManager)engineScanMgr).isNextGenerationEnginePoolingSupported();

            // Cache the result for performace
            m_poolSupportMap.put(engineID, enableAsPool);

            return enableAsPool;
        }
        catch (EngineNotFoundException | NotAnEngineException | IOException e)
        {
            // Ignore, engine not available.
            return false;
        }
    }

    private void fireProviderOffline(ProviderID providerID)
    {
        ms_logger.info("Firing provider offline: {}", providerID);

        // Each listener call gets its own try block, so one failing listener does not stop the
        // event reaching the others; the error is logged and dropped.
        for (IProviderDatasourceListener<ProviderID> listener : m_providerDatasourceListeners)
        {
            try
            {
                listener.providerOffline(providerID);
            }
            catch (Exception exc)
            {
                ms_logger.error("Error distributing provider offline event to listener", exc);
            }
        }
    }

    private void fireProviderOnline(ProviderID providerID)
    {
        ms_logger.info("Firing provider online: {}", providerID);

        for (IProviderDatasourceListener<ProviderID> listener : m_providerDatasourceListeners)
        {
            try
            {
                ms_logger.trace("Listener being notified {}-{}", listener.getClass().getSimpleName(), listener.hashCode());
                listener.providerOnline(providerID);
            }
            catch (Exception exc)
            {
                ms_logger.error("Error distributing provider online event to listener", exc);
            }
        }
    }

    private void fireNewProvider(ProviderID providerID)
    {
        ms_logger.info("Firing new provider: {}", providerID);

        for (IProviderDatasourceListener<ProviderID> listener : m_providerDatasourceListeners)
        {
            try
            {
                listener.providerDiscovered(providerID);
            }
            catch (Exception exc)
            {
                ms_logger.error("Error distributing newly discovered provider event to listener", exc);
            }
        }
    }

    private void fireProviderRemoved(ProviderID providerID)
    {
        ms_logger.info("Firing provider removed: {}", providerID);

        for (IProviderDatasourceListener<ProviderID> listener : m_providerDatasourceListeners)
        {
            try
            {
                listener.providerRemoved(providerID);
            }
            catch (Exception exc)
            {
                ms_logger.error("Error distributing provider removed event to listener", exc);
            }
        }
    }

    /**
     * Wraps the statistics refresh in a Callable and passes it to executeEngineTask for this
     * engine under the name "update-engine-stats". When no scan manager is loaded, the refresh is
     * skipped without notice.
     */
    private void updateEngineStatistics(final EngineID engineID) throws Throwable
    {
        Callable<Void> onlyCommand = new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                NexsharedAvoidUsingMeBeanProvider.getScanEngineService().updateEngineStatistics(engineID);
                return null;
            }
        };

        // Ensure that we even have engine manager loaded
        NSEManager manager = NSC.getScanManager();
        if (manager != null)
        {
            manager.executeEngineTask(engineID, onlyCommand, "update-engine-stats");
        }
    }

}
