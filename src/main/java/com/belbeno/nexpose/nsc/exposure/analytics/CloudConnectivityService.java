/*
 * Probes three per-region endpoints with plain GET requests and reports which could not be
 * reached; it also measures the clock offset between this console and the remote service. Both
 * methods use the injected RestTemplate, which must be set first, and only checkTimeDifference
 * needs the URL manager.
 */
package com.belbeno.nexpose.nsc.exposure.analytics;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public class CloudConnectivityService
{

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudConnectivityService.class);

    private ExposureAnalyticsUrlManager m_exposureAnalyticsUrlManager;
    private RestTemplate m_restTemplate;

    public void setExposureAnalyticsUrlManager(ExposureAnalyticsUrlManager exposureAnalyticsUrlManager)
    {
        m_exposureAnalyticsUrlManager = exposureAnalyticsUrlManager;
    }

    public void setRestTemplate(RestTemplate restTemplate)
    {
        m_restTemplate = restTemplate;
    }

    public List<String> checkConnectivity(ExposureAnalyticsRegion region)
    {
        // Filled in probe order (collector, analytics, storage), so an empty list means all three
        // GETs returned without an exception.
        List<String> failedUrls = new ArrayList<>();

        //check connectivity to collector
        String collectorUrl = ExposureAnalyticsUrlManager.collectorUrls.get(region);
        try
        {
            // The response body is discarded. An exception of any type counts as a failure, and
            // each probe has its own catch, so one failure does not skip the next probe.
            m_restTemplate.getForObject(collectorUrl, String.class);
        }
        catch (Exception e)
        {
            failedUrls.add(collectorUrl);
        }

        //check connectivity to exposure analytics
        String exposureAnalyticsUrl = ExposureAnalyticsUrlManager.exposureAnalyticsUrls.get(region);
        try
        {
            m_restTemplate.getForObject(exposureAnalyticsUrl, String.class);
        }
        catch (Exception e)
        {
            failedUrls.add(exposureAnalyticsUrl);
        }

        //check connectivity to aws
        String awsUrl = ExposureAnalyticsUrlManager.awsUrls.get(region);
        try
        {
            m_restTemplate.getForObject(awsUrl, String.class);
        }
        catch (Exception e)
        {
            failedUrls.add(awsUrl);
        }

        return failedUrls;
    }

    /*
    ret > 0  nexpose is behind EA
    ret < 0  nexpose is ahead of EA
     */
    public Long checkTimeDifference(ExposureAnalyticsRegion region)
    {
        try
        {
            Long currentInsightTime =
                m_restTemplate.getForObject(m_exposureAnalyticsUrlManager.getExposureAnalyticsCheckTimeUrl(region),
                                            Long.class);
            Long currentNexposeTime = System.currentTimeMillis();

            // Remote value minus local epoch milliseconds: a remote value of 10500 and a local
            // time of 10000 give 500.
            return currentInsightTime - currentNexposeTime;

        }
        catch(Exception e)
        {
            LOGGER.info("Failed to calculate time difference between Nexpose console and EA", e);
            // Any failure, including a request error, yields null, so callers must check for null
            // before using the offset.
            return null;
        }
    }
}
