/*
 * Runs one DHCP discovery configuration as a long-lived task. The constructor builds a
 * DiscoveryScan, registers the message listener with the DHCP service and converts the discovery
 * config into a DHCPConfiguration. call() starts that configuration and waits up to two minutes
 * for a result. It then runs integrate() inside a silo-scoped AdminSiloTask, which keeps testing
 * the connection until stop() releases the latch. Discovered assets arrive through eventOccured
 * and are queued on the shared DHCPStorageExecutor, whose thread converts and stores them. Failed
 * tests lasting over a day, or a FATAL_ERROR_NO_RETRY status, ask the DiscoveryAssetService to
 * stop this task.
 */
package com.belbeno.nexpose.discovery.dhcp;

import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.MACAddress;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.discovery.DiscoveryCollectionMethod;
import com.belbeno.nex.nsc.site.discovery.DiscoveryProtocol;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DHCPMessageListener;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.discovery.DiscoveryAssetService;
import com.belbeno.nexpose.discovery.service.DiscoveryIntegratorException;
import com.belbeno.nexpose.discovery.service.IDiscoveryTask;
import com.belbeno.nexpose.scan.DiscoveryScan;
import com.belbeno.service.dhcp.DHCPConfiguration;
import com.belbeno.service.dhcp.api.IDHCPConfigureResult;
import com.belbeno.service.dhcp.api.IDHCPService;
import com.belbeno.service.dhcp.common.DiscoveredAssetDTO;
import com.belbeno.service.event.Event;
import com.belbeno.service.event.EventSourceID;
import com.belbeno.service.event.api.IEventListener;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DHCPServiceTask implements IDiscoveryTask, IEventListener
{
    private final DiscoveryConfig m_discoveryConfig;

    private static final Logger ms_logger = LoggerFactory.getLogger(DHCPServiceTask.class);

    private final String m_logID;
    private final DiscoveryScan m_discoveryScan;
    private final DHCPConfiguration m_dhcpConfiguration;
    /**
     * Released once integrate() begins, so callers of waitForActivation block until the integrate
     * loop is running.
     */
    private final CountDownLatch m_activated = new CountDownLatch(1);
    private IDHCPService m_dhcpService;
    private EventSourceID m_eventSourceID;
    private final DHCPIntegrator m_integrator;
    private final DHCPMessageListener m_dhcpMessageListener;
    private final DiscoveryAssetService m_discoveryAssetService;
    /**
     * Counted down only by stop(); while it is still at one, integrate() keeps looping.
     */
    private final CountDownLatch m_waitTillDone = new CountDownLatch(1);
    /**
     * Written by eventOccured and read by the integrate loop. Starting at 0 makes the first pass
     * always test, since now minus 0 exceeds one minute.
     */
    private long m_lastAssetReceived = 0;
    /**
     * Set on the first failed test and cleared by the next RUNNING result; m_timeEnteredRetryState
     * marks when the current run of failures began.
     */
    private boolean m_inRetryState = false;
    private long m_timeEnteredRetryState = 0;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms of continuous failures before the task asks to be
     * stopped.
     */
    private final static long TIME_TO_RETRY = 24 * 60 * 60 * 1000; // 1 day in millis
    private final static long CONNECTION_TEST_INTERVAL = 10 * 60 * 1000; // 10 min in millis
    private final static int DHCP_TIMEOUT_IN_MS = 2 * 60 * 1000; //2 minutes
    private final static int ONE_MINUTE_IN_MS = 1 * 60 * 1000;
    private final static String DISCOVERED = "DISCOVERED";
    /**
     * Static, so every DHCPServiceTask in the JVM feeds the same queue and storage thread.
     */
    private static final DHCPStorageExecutor ms_dhcpStorageExecutor = new DHCPStorageExecutor();
    
    /**
     * Draws a fresh random UUID on each call, so two calls for the same config produce
     * configurations with different IDs.
     */
    public static DHCPConfiguration toDHCPConfiguration(DiscoveryConfig config) {
        return toDHCPConfiguration(config, UUID.randomUUID());
    }
    
    /**
     * A DIRECTORY_WATCHER config is built from address, user name and password; every other method
     * uses port, protocol and source. Any protocol other than TCP maps to UDP. The source is
     * matched by enum name, and Enum.valueOf throws IllegalArgumentException if the discovery
     * source has no constant of the same name in DHCPConfiguration.Source.
     */
    public static DHCPConfiguration toDHCPConfiguration(DiscoveryConfig config, UUID uuid) {
        Objects.requireNonNull(uuid, "DHCP Configuration is not allowed to exist without an ID.");
        
        if( config.getDiscoveryCollectionMethod() == DiscoveryCollectionMethod.DIRECTORY_WATCHER ) {
            return new DHCPConfiguration(config.getName(), config.getAddress(), config.getUserName(), config.getCredentials().getPassword(), uuid);
        } else {
            return new DHCPConfiguration (config.getName(), config.getPort(),
                    config.getProtocol() == DiscoveryProtocol.TCP
                    ? DHCPConfiguration.Protocol.TCP : DHCPConfiguration.Protocol.UDP, Enum.valueOf(
                        DHCPConfiguration.Source.class, config.getDiscoverySource().name()), uuid);
        }
    }

    public DHCPServiceTask(EventSourceID id, DiscoveryConfig discoveryConfig,
            DHCPIntegrator integrator, IDHCPService service, DiscoveryAssetService discoveryAssetService, DHCPMessageListener dhcpMessageListener)
            throws DiscoveryIntegratorException
    {

        m_discoveryConfig = discoveryConfig;
        Objects.requireNonNull(discoveryConfig, "The config object cannot be null");

        // Null checks throw NullPointerException immediately, so a half-built task is never
        // returned.
        m_eventSourceID = Objects.requireNonNull(id, "The eventSourceID cannot be null");

        m_discoveryScan = new DiscoveryScan();
        m_discoveryScan.setDiscoveryConfig(m_discoveryConfig);

        m_dhcpService = Objects.requireNonNull(service, "The service object cannot be null");
        m_dhcpMessageListener = dhcpMessageListener;
        // The listener is registered here, before call() starts the configuration, so
        // waitForConfigResult can find results keyed by this configuration's ID.
        m_dhcpService.addConfigMessageListener(m_dhcpMessageListener);

        m_integrator = Objects.requireNonNull(integrator,
                "The integrator cannot be null");

        // The scan ID comes from the integrator, so the DiscoveryScan is complete before any asset
        // is integrated against it.
        ScanID scanID = m_integrator.initialize(m_discoveryConfig);
        m_discoveryScan.setScanID(scanID);

        m_discoveryAssetService = Objects.requireNonNull(discoveryAssetService,
                "The discovery asset service cannot be null");

        // Each task instance gets its own random configuration ID, which later keys the listener
        // lookups and stopConfiguration.
        m_dhcpConfiguration = toDHCPConfiguration(m_discoveryConfig);

        m_logID = "ESID(" + m_eventSourceID + "), CFID(" + m_discoveryConfig.getConfigID() + ")";

    }

    /**
     * Blocks until stop() ends the integrate loop. It returns null when integrate finishes
     * normally and the config ID when anything is thrown.
     */
    @Override
    public ConfigID call()
    {
        DiscoveryConfig discoveryConfig = m_discoveryScan.getDiscoveryConfig();

        if (m_dhcpService != null)
        {
            // Passing this registers the task for events, so discovered assets reach eventOccured.
            m_dhcpService.startConfiguration(m_dhcpConfiguration, this);
            LoggerConstants.DEFAULT_LOGGER.info("started config");
            // The result is not used here; this is only a bounded wait of up to two minutes before
            // the test.
            waitForConfigResult();
            // Re-test the configuration once the start result has arrived (or timed out).
            m_dhcpService.testConfig(m_dhcpConfiguration);
        }

        try
        {
        	//  MULTI-TENANT AWARE TASK
        	AdminSiloTask<Void> adminSiloTask = new AdminSiloTask<>("dhcp", discoveryConfig.getConfigID().getSiloID(), () -> {
        		integrate();
        		return null;
        	});
        	adminSiloTask.runSynchronously();
            
        }
        catch (Throwable e)
        {
            ms_logger.error(e.getLocalizedMessage(), e);
            return discoveryConfig.getConfigID();
        }
        
        return null;

    }

	/**
	 * Each pass runs testConfiguration only if no event arrived in the last minute, then sleeps up
	 * to ten minutes or until stop(). For example, if assets arrive every 30 seconds, every pass
	 * skips the test. An interrupt ends the loop silently.
	 */
	@Override
    public void integrate()
    {
        m_activated.countDown();
        try {
            while (m_waitTillDone.getCount() > 0) {
                if( (System.currentTimeMillis() - m_lastAssetReceived) > ONE_MINUTE_IN_MS )
                    testConfiguration();
                synchronized (m_waitTillDone) {
                    m_waitTillDone.await(CONNECTION_TEST_INTERVAL, TimeUnit.MILLISECONDS);
                }
            }
        } catch(InterruptedException e) {
            // NO OP
        }
    }
    
    /**
     * Removes the event listener and stops the remote configuration. It cancels this task's
     * storage jobs still waiting in the shared queue, then releases the latch so integrate() and
     * call() return.
     */
    public void stop()
    {
        if(m_dhcpService != null) {
            m_dhcpService.removeEventListener(this);
            m_dhcpService.stopConfiguration(m_dhcpConfiguration.getID());
        }
        ms_dhcpStorageExecutor.stop(this);
        LoggerConstants.DEFAULT_LOGGER.info("Stopped DHCP Configuration: {}.", m_dhcpConfiguration.getID());
        m_waitTillDone.countDown();
    }
    
	@Override
    public DiscoveryConfig getDiscoveryConfig()
    {
        return m_discoveryConfig;
    }

    @Override
    public void waitForActivation() throws InterruptedException
    {
        m_activated.await();
    }

 
    public void eventOccured(Event event) {
        // Every event, whatever its content, counts as activity and suppresses connection tests
        // for the next minute.
        m_lastAssetReceived = System.currentTimeMillis(); // used to determine when the DHCP server is no longer accepting responses

        Objects.requireNonNull(event, "The ingested object cannot be null");
        
            // The lambda runs later on the storage thread, not here. The type check and conversion
            // therefore fail inside that thread, where DiscoveryQueueProcessor logs the error.
            AdminSiloTask<Void> submittedTask = new AdminSiloTask<>("attempt-to-store-discovered-asset",
                m_discoveryScan.getConfigID().getSiloID(), () -> {
                    //handle asset
                    Object wrappedObject = event.getWrappedObject();

                    // An exact class comparison, so subclasses of DiscoveredAssetDTO are rejected
                    // too.
                    if (wrappedObject.getClass() != DiscoveredAssetDTO.class)
                    {
                        throw new IllegalArgumentException("Expected a DiscoveredAssetDTO; received a " +
                                wrappedObject.getClass().toString());
                    }
                    DiscoveredAssetDTO dto = (DiscoveredAssetDTO) wrappedObject;
                    Asset asset = convertToAsset(dto);

                // The integrator receives the asset and its discovery time as a two-element Object
                // array, along with this task's scan.
                m_integrator.integrate(new Object[] { asset, dto.getTimeDiscovered() }, m_discoveryScan);

                return null;
            });
            try {
                ms_dhcpStorageExecutor.submit(submittedTask, this);
            } catch (IllegalStateException ise) {
                ms_logger.warn("Discovered asset queue is full ignoring event for: {}", event.getWrappedObject());
            }
    }

    /**
     * A missing or non-RUNNING result enters the retry state at time T. Failures after T plus one
     * day call stopTask. For example, with failures at T and T+25h, the second one stops the task.
     * FATAL_ERROR_NO_RETRY stops it on the first occurrence. Any RUNNING result clears the retry
     * state.
     */
    private void testConfiguration()
    {
        IDHCPConfigureResult result;

        ms_logger.trace("{} Testing Configuration: {}", m_logID, m_dhcpConfiguration);
        m_dhcpService.testConfig(m_dhcpConfiguration);
        result = waitForConfigResult();

        if (result == null || result.getStatus() != DHCPConfiguration.Status.RUNNING)
        {
            String statusText;
            if (result == null)
            {
                statusText = "No response from the DHCP service after "
                            + DHCP_TIMEOUT_IN_MS + "ms";
            }
            else
            {
                statusText = "Status = " + result.getStatus();
            }
            ms_logger.warn("There is a problem communicating with the DHCP server. {}",
                    statusText);
            // If the DHCP config goes into a non RUNNING status issue a warning and go into a retry state
            if (!m_inRetryState)
            {
                m_inRetryState = true;
                m_timeEnteredRetryState = System.currentTimeMillis();
            }
            else if ((System.currentTimeMillis() - m_timeEnteredRetryState) > TIME_TO_RETRY)
            {
                // If we have been in a retry state too long then shut down the task stopping testConfig
                ms_logger.error(
                        "{} Shutting down a DHCP task because it can no longer communicate with the DHCP server; ",
                        m_logID);
                m_discoveryAssetService.stopTask(m_discoveryScan.getDiscoveryConfig());
            }
            if (result != null && result.getStatus() == DHCPConfiguration.Status.FATAL_ERROR_NO_RETRY)
            {
                ms_logger.error(
                        "The DHCP service has requested to shut down this configuration immediately; {}",
                        result.getMessage());
                m_discoveryAssetService.stopTask(m_discoveryScan.getDiscoveryConfig());
            }
        }
        else
        {
            m_inRetryState = false;
        }
    }

    /**
     * Polls the listener for this configuration's result and waits on the listener's monitor
     * between checks. It returns as soon as a result appears, or after about two minutes. An
     * existing result returns at once; an interrupt returns whatever was last read, usually null.
     */
    private IDHCPConfigureResult waitForConfigResult()
    {
        IDHCPConfigureResult result = m_dhcpMessageListener.get(m_dhcpConfiguration.getID());
        try {
            long endTime = System.currentTimeMillis() + DHCP_TIMEOUT_IN_MS;
            while (result == null
                    && endTime > System.currentTimeMillis())
            {
                synchronized (m_dhcpMessageListener)
                {
                    long timeRemaining = endTime - System.currentTimeMillis();
                    m_dhcpMessageListener.wait(timeRemaining);
                }
                result = m_dhcpMessageListener.get(m_dhcpConfiguration.getID());
            }
        } catch (InterruptedException e) {
            // If we were interrupted then we should behave as if there was no response.
        }
        return result;
    }

    /**
     * Converts a discovered asset DTO into an asset.
     */
    private static Asset convertToAsset(DiscoveredAssetDTO assetDTO) {

        // Fields missing from the DTO stay null; the host name is tagged with the DISCOVERED
        // source.
        IPAddress ip = null;
        HostName hostName = null;

        if (assetDTO.getIp() != null) {
            ip = new IPAddress(assetDTO.getIp());
        }

        if (assetDTO.getHostName() != null) {
            hostName = new HostName(DISCOVERED, assetDTO.getHostName());
        }
        Asset asset = new Asset(ip);
        // hostName is passed as-is, which is null when the DTO carried no host name.
        asset.addHostName(hostName);

        if (assetDTO.getMacAddress() != null) {
            asset.setMAC(new MACAddress(assetDTO.getMacAddress()));
        }

        return asset;
    }

}
