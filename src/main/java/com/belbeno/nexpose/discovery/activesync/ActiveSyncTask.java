/*
 * Runs ActiveSync discovery for one config as a long-lived repeating task. call wraps integrate in
 * an AdminSiloTask for the config's silo, runs it synchronously, and returns the config ID once it
 * ends. Each pass of integrate locks the integrator, opens a transaction, creates a scan and root
 * node, integrates devices, correlates, and then commits or rolls back. The pass then releases the
 * activation latch and sleeps for one day. waitForActivation blocks until the first pass has
 * finished, whether that pass succeeded or failed.
 */
package com.belbeno.nexpose.discovery.activesync;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.discovery.service.DiscoveryIntegratorException;
import com.belbeno.nexpose.discovery.service.IDiscoveryTask;
import com.belbeno.nexpose.scan.DiscoveryScan;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ActiveSyncTask implements IDiscoveryTask {

    private final DiscoveryConfig m_discoveryConfig;

    /**
     * Used as the lock for each pass, so tasks that share this integrator instance never
     * interleave their transactions.
     */
    protected ActiveSyncResultsIntegrator m_activesyncIntegrator;

    /**
     * Count of one: the first pass releases it, and later countDown calls have no further effect.
     */
    private final CountDownLatch m_activated = new CountDownLatch(1);

    public ActiveSyncTask(final DiscoveryConfig discoveryConfig,
                          final ActiveSyncResultsIntegrator activesyncIntegrator) {
        m_discoveryConfig = discoveryConfig;
        m_activesyncIntegrator = activesyncIntegrator;
    }

    @Override
    public ConfigID call() throws Exception {

        // A DiscoveryIntegratorException from integrate is logged at info level and swallowed, so
        // a failed pass ends the task quietly. Other exceptions reach the silo task and the
        // handler below.
        Callable<Void> activesyncDiscoveryTask = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    integrate();
                } catch (DiscoveryIntegratorException e) {
                    LoggerConstants.DEFAULT_LOGGER.info("Stopping current Active Sync task {}.",
                                                        ActiveSyncTask.this.m_discoveryConfig.getName(),
                                                        e);
                }
                return null;
            }
        };

        // Any Throwable from the silo run is logged, and the config ID is still returned.
        try {
            new AdminSiloTask("activesync",
                              m_discoveryConfig.getConfigID().getSiloID(),
                              activesyncDiscoveryTask).runSynchronously();
        } catch (Throwable throwable) {
            LoggerConstants.DEFAULT_LOGGER.error(throwable.getLocalizedMessage(), throwable);
        }

        return m_discoveryConfig.getConfigID();
    }

    @Override
    public void integrate() throws DiscoveryIntegratorException {
        try {
            // The loop ends when an interrupt is seen before a pass, when the thread is
            // interrupted during the sleep, or when a pass throws.
            for (;;) {
                synchronized (m_activesyncIntegrator) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    // successful becomes true only after correlate returns. started ensures that
                    // commit or rollback runs only if xact_start itself returned.
                    boolean successful = false;
                    boolean started = false;
                    DiscoveryScan scan = null;
                    try {
                        // The transaction opens before the scan is created. It commits only if
                        // root node creation, integration and correlation all succeed. Once
                        // started, any failure rolls the transaction back.
                        m_activesyncIntegrator.xact_start();
                        started = true;
                        scan = m_activesyncIntegrator.newDiscoveryScan(m_discoveryConfig);
                        m_activesyncIntegrator.createRootNode(scan, "ACTIVESYNC");
                        // An empty array is passed because the integrator fetches devices from its
                        // own collector.
                        m_activesyncIntegrator.integrate(new Object[0], scan);
                        m_activesyncIntegrator.correlate(scan);
                        successful = true;
                    } catch(Exception e) {
                        // Wrapping the exception ends the loop once the finally block has run. If
                        // commit or rollback then throws, that exception replaces this one.
                        throw new DiscoveryIntegratorException(e);
                    } finally {
                        if(started) {
                            try {
                                if(successful) {
                                    m_activesyncIntegrator.xact_commit();
                                } else {
                                    m_activesyncIntegrator.xact_rollback();
                                }
                            } catch(Exception e) {
                                throw new DiscoveryIntegratorException(e);
                            }
                        }
                        // Counted down on failure as well, so threads in waitForActivation are
                        // released whether or not the first pass succeeded.
                        m_activated.countDown();
                    }

                }

                // sleep the thread for 1 day
                Thread.sleep(TimeUnit.DAYS.toMillis(1));
            }
        } catch (InterruptedException e) {
            // interrupted while sleeping: stop the task
        }
    }

    @Override
    public DiscoveryConfig getDiscoveryConfig() {
        return m_discoveryConfig;
    }

    @Override
    public void waitForActivation() throws InterruptedException {
        m_activated.await();
    }

}
