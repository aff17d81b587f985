/*
 * Keeps a set of online engine providers and, once started, every 10 seconds queues a proxy
 * request tagged "ConsoleHeartbeat" to each of them through the scan pool's message manager. The
 * constructor seeds the set from the primary provider datasource, taking only providers whose
 * state is true, and then registers itself as a listener. After that, providerOnline and
 * providerOffline keep the set current. A single static daemon scheduler runs the sender for every
 * instance, and the copy-on-write set lets that thread iterate while callbacks change the set.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.nsc.NSEManager;
import com.belbeno.nexpose.nsc.NSEScanManager;
import com.belbeno.nexpose.nsc.scan.pool.ProviderID;
import com.belbeno.nexpose.nsc.scan.pool.ScanPoolManager;
import com.belbeno.nexpose.scan.pool.messages.requests.impl.NXProxyRequest;
import com.belbeno.service.api.IProviderID;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.api.registry.IProviderDataSource;
import com.belbeno.service.api.registry.IProviderDatasourceListener;
import com.belbeno.thread.DaemonThreadFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends heartbeats to all active, remote engines so that they are aware that the console is up.
 *
 */
public class EngineHeartbeatGenerator implements IProviderDatasourceListener
{
    private static final String THREAD_NAME = "EngineHeartBeatSender";
    /**
     * Static, so one daemon thread serves every instance of this class, and shutdown on any
     * instance stops it for all of them.
     */
    private static final ScheduledExecutorService ms_scheduler = Executors.newScheduledThreadPool(1, new DaemonThreadFactory(THREAD_NAME));
    /**
     * Copy-on-write, so the sender's for-each walks a snapshot while listener callbacks on other
     * threads add or remove providers, with no ConcurrentModificationException.
     */
    private CopyOnWriteArraySet<ProviderID> m_providers = new CopyOnWriteArraySet<ProviderID>();
    private final ScanPoolManager m_scanPoolManager;
    private static final Logger ms_logger = LoggerFactory.getLogger(EngineHeartbeatGenerator.class);
    /**
     * Guards start so that a second sender task is never scheduled.
     */
    private boolean m_isStarted = false;

    public EngineHeartbeatGenerator(ScanPoolManager scanPoolManager)
    {
        // Throws IllegalStateException from getProviderDatasource when no primary datasource
        // exists, so construction fails before any provider is added.
        IProviderDataSource pds = getProviderDatasource();
        m_scanPoolManager = Objects.requireNonNull(scanPoolManager);

        // Walk providers and add to EngineHeartbeatGenerator scheduler list.
        for (Map.Entry<ProviderID, Boolean> entry : pds.getAllProviders().entrySet())
        {
            ms_logger.debug("Provider {} has current state of {}.", entry.getKey(), entry.getValue());
            // Only providers mapped to true are seeded here; the others join later through
            // providerOnline.
            if (entry.getValue())
            {
                ms_logger.debug("Construct: Adding {} to list of engines receiving heartbeats.", entry.getKey());
                m_providers.add(entry.getKey());
            }
        }

        // Add me to the pds listeners so we know about new engines.
        pds.addDatasourceListener(this);
    }

    public void start()
    {
        if (m_isStarted)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("The engine heart beat generator is already started.");
            return;
        }

        // The first round runs 10 seconds after start, and each later round runs 10 seconds after
        // the previous one finishes, so a slow round delays the next one instead of overlapping
        // it.
        ms_scheduler.scheduleWithFixedDelay(new HeartbeatSender(), 10, 10, TimeUnit.SECONDS);
        m_isStarted = true;
    }

    public void shutdown()
    {
        // shutdownNow interrupts a round in progress and drops the pending schedule; the wait of
        // up to 3 minutes lets that round end.
        ms_scheduler.shutdownNow();
        try
        {
            ms_scheduler.awaitTermination(3, TimeUnit.MINUTES);
        }
        catch (InterruptedException e)
        {
            // An interrupt only ends the wait early, and the method still returns normally.
            LoggerConstants.DEFAULT_LOGGER.warn("Interrupted while waiting for engine heart beat generator to shut down.");
        }
    }

    /**
     * Discovery and removal are ignored here; only online and offline events change the heartbeat
     * set.
     */
    @Override
    public void providerDiscovered(IProviderID id)
    {
        // Do nothing.
    }

    @Override
    public void providerRemoved(IProviderID id)
    {
        // Do nothing.
    }

    @Override
    public void providerOnline(IProviderID id)
    {
        try
        {
            ms_logger.debug("Online: Adding {} to list of engines receiving heartbeats.", id);
            // The set holds the concrete ProviderID type, so an IProviderID of another class fails
            // the cast and is logged instead of added; adding an ID that is already present leaves
            // the set unchanged.
            m_providers.add((ProviderID)id);
        }
        catch (ClassCastException e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Invalid providerID received.", e);
        }
    }

    @Override
    public void providerOffline(IProviderID id)
    {
        ms_logger.debug("Offline: Removing {} from the list of engines receiving heartbeats.", id);
        // No cast is needed because remove matches by equals, and an ID that is not in the set is
        // ignored.
        m_providers.remove(id);
    }

    /**
     * Returns the first service found by SPILookup whose type is NX_PRIMARY, and throws if none
     * matches.
     */
    private IProviderDataSource getProviderDatasource()
    {
        Collection<IProviderDataSource> providerDataSources = SPILookup.getServices(IProviderDataSource.class);
        for (IProviderDataSource pds : providerDataSources)
        {
            if (pds.getType() == IProviderDataSource.Type.NX_PRIMARY)
            {
                return pds;
            }
        }

        String message = "No primary datasource found.  Classpath must have issues.";
        throw new IllegalStateException(message);
    }

    /**
     * An inner class, so each run reads the outer m_providers and m_scanPoolManager as they are at
     * that moment.
     */
    private class HeartbeatSender implements Runnable
    {
        @Override
        public void run()
        {
            ms_logger.trace("Heartbeat to {} providers.", m_providers.size());

            NSEManager nseManager = m_scanPoolManager.getNSEManager();
            for (ProviderID providerID : m_providers)
            {
                // The provider's engine ID selects the scan manager, and that manager's scan-pool
                // engine ID addresses the request.
                NSEScanManager scanManager = (NSEScanManager)nseManager.getScanManager(providerID.getEngineID());

                try
                {
                    ms_logger.trace("Sending heartbeat to: {}", providerID);
                    NXProxyRequest request = new NXProxyRequest(m_scanPoolManager.getConsoleID(),
                                 scanManager.getScanPoolEngineID(), "ConsoleHeartbeat");
                    m_scanPoolManager.getMessageManager().queueOutboundMessage(request);
                }
                catch (IOException | RuntimeException e)
                {
                    // A failure for one provider is logged and the loop moves on to the rest;
                    // catching RuntimeException also keeps the exception from leaving run, which
                    // under scheduleWithFixedDelay would cancel every later round.
                    ms_logger.error("Heartbeat exchange failed.", e);
                }
            }
        }
    }
}
