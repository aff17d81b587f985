/*
 * Polls the cloud endpoints on a single background thread and turns the results into
 * edge-triggered events on an EventBus. start schedules checkCloudConnectivity at once, and again
 * two minutes after each run ends; stop shuts the executor down. Each run compares the failed URLs
 * with a remembered failure flag and posts an event only when that state flips. The config,
 * service and bus are read without null checks, so their setters must run before start.
 */
package com.belbeno.nexpose.nsc.exposure.analytics;

import com.google.common.eventbus.EventBus;
import com.belbeno.nex.system.event.CloudConnectivityEvent;
import com.belbeno.nexpose.editions.FeatureSetProvider;
import com.belbeno.nexpose.nsc.NSCConfig;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for periodically checking connectivity to the cloud services used by Exposure Analytics and posting an
 * event when the connection is lost or restored.
 */
public class CloudConnectivityMonitor
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudConnectivityMonitor.class);

    //check connections every 2 minutes
    private static final long EXECUTOR_FIXED_DELAY_TIME = 1000 * 60 * 2;

    private final ScheduledExecutorService m_scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    private FeatureSetProvider m_featureSetProvider = new FeatureSetProvider();

    private EventBus m_eventBus;

    /**
     * True once a lost event has been posted; because it starts false, a first run that succeeds
     * posts nothing.
     */
    private boolean m_fail = false;

    private NSCConfig m_nscConfig;

    private CloudConnectivityService m_cloudConnectivityService;

    public void setEventBus(EventBus eventBus)
    {
        m_eventBus = eventBus;
    }

    public void setFeatureSetProvider(FeatureSetProvider featureSetProvider)
    {
        m_featureSetProvider = featureSetProvider;
    }

    public void setNSCConfig(NSCConfig nscConfig)
    {
        m_nscConfig = nscConfig;
    }

    public void setCloudConnectivityService(CloudConnectivityService cloudConnectivityService)
    {
        m_cloudConnectivityService = cloudConnectivityService;
    }

    public void start()
    {
        LOGGER.info("Starting the Cloud Connectivity Monitor.");
        // Per ScheduledExecutorService, an exception that escapes a run cancels every later run.
        m_scheduledExecutorService.scheduleWithFixedDelay(this::checkCloudConnectivity, 0l,
                                                          EXECUTOR_FIXED_DELAY_TIME, TimeUnit.MILLISECONDS);
    }

    public void stop()
    {
        LOGGER.info("Stopping the Cloud Connectivity Monitor.");
        m_scheduledExecutorService.shutdown();
        try
        {
            // The result is ignored, so stop returns after 20 seconds even if a check is still
            // running.
            m_scheduledExecutorService.awaitTermination(20, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            LOGGER.info("Failed to stop the Cloud Connectivity Monitor.");
        }
    }

    void checkCloudConnectivity()
    {
        // These early returns leave m_fail untouched, so the remembered state carries over while
        // the feature is off.
        if (!m_featureSetProvider.getFeatureSet().isExposureAnalyticsSupported())
        {
            return;
        }
        if (!m_nscConfig.isExposureAnalyticsEnabled())
        {
            return;
        }

        // check connectivity
        List<String> failedToConnectUrls =
            m_cloudConnectivityService.checkConnectivity(m_nscConfig.getExposureAnalyticsRegion());
        // Example: runs failing [collector], then [collector, aws], then [] post lost, nothing,
        // then restored.
        if (failedToConnectUrls.isEmpty() && m_fail)
        {
            LOGGER.info("Cloud Connectivity Monitor: Regained connection to the cloud.");
            m_fail = false;
            m_eventBus.post(new CloudConnectivityEvent(CloudConnectivityEvent.ConnectivityStatus.CONNECTION_RESTORED));
        }
        else if (!failedToConnectUrls.isEmpty() && !m_fail)
        {
            LOGGER.info("Cloud Connectivity Monitor: Lost connection to the cloud. {}", failedToConnectUrls);
            m_fail = true;
            m_eventBus.post(new CloudConnectivityEvent(CloudConnectivityEvent.ConnectivityStatus.CONNECTION_LOST));
        }
    }
}
