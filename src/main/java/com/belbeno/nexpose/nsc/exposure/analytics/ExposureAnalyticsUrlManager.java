/*
 * Maps each region to three base URLs and builds endpoint URLs by appending fixed paths to the
 * analytics base. The maps are filled once in the static initializer and shared by all callers,
 * including CloudConnectivityService. Each endpoint has one overload that takes a region and one
 * that reads it from NSCConfig via getRegion; the second kind needs setNSCConfig and a stored
 * region.
 */
package com.belbeno.nexpose.nsc.exposure.analytics;

import com.belbeno.nexpose.nsc.NSCConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ExposureAnalyticsUrlManager {

    public final static  String US_EAST_1_EA_URL = "https://exposure-analytics.insight.example";
    public final static  String EU_CENTRAL_1_EA_URL = "https://eu.exposure-analytics.insight.example";
    public final static  String US_EAST_1_COLLECTOR_URL = "https://data.insight.example";
    public final static  String EU_CENTRAL_1_COLLECTOR_URL = "https://eu.data.insight.example";
    public final static  String US_EAST_1_AWS_URL = "https://s3.amazonaws.com";
    public final static  String EU_CENTRAL_1_AWS_URL = "https://s3.eu-central-1.amazonaws.com";

    /**
     * Keyed by enum and holding both regions; the base URLs carry no trailing slash, so each
     * appended path starts with one.
     */
    public final static Map<ExposureAnalyticsRegion, String> exposureAnalyticsUrls = new HashMap<>();
    public final static Map<ExposureAnalyticsRegion, String> collectorUrls;
    public final static Map<ExposureAnalyticsRegion, String> awsUrls;

    static
    {
        exposureAnalyticsUrls.put(ExposureAnalyticsRegion.US_EAST_1, US_EAST_1_EA_URL);
        exposureAnalyticsUrls.put(ExposureAnalyticsRegion.EU_CENTRAL_1, EU_CENTRAL_1_EA_URL);

        collectorUrls = new HashMap<>();
        collectorUrls.put(ExposureAnalyticsRegion.US_EAST_1, US_EAST_1_COLLECTOR_URL);
        collectorUrls.put(ExposureAnalyticsRegion.EU_CENTRAL_1, EU_CENTRAL_1_COLLECTOR_URL);

        awsUrls = new HashMap<>();
        awsUrls.put(ExposureAnalyticsRegion.US_EAST_1, US_EAST_1_AWS_URL);
        awsUrls.put(ExposureAnalyticsRegion.EU_CENTRAL_1, EU_CENTRAL_1_AWS_URL);
    }

    private final static String ms_refreshPath = "/ea/register/api/2/refresh";

    private final static String ms_registrationPath = "/ea/register/api/2/register";

    private final static  String ms_deregistrationPath = "/ea/register/api/2/deregister";

    private final static  String ms_sPMetaDataPath = "/ea/sp/saml/metadata";

    private final static  String ms_checkTimePath = "/ea/sp/currentTime";

    private final static  String ms_assetDownloadPath = "/ea/asset_download/api/1/downloadInfo";

    private NSCConfig m_nscConfig;

    public ExposureAnalyticsUrlManager()
    {
    }

    public void setNSCConfig(NSCConfig nscConfig)
    {
        m_nscConfig = nscConfig;
    }

    /**
     * A null relay gives the bare base URL; relay "a/b" gives the base followed by "/a/b", with no
     * slash trimming.
     */
    public String getSamlRelayUrl(String relayUrl)
    {
        return exposureAnalyticsUrls.get(getRegion()) + (relayUrl == null ? "" : "/" + relayUrl);
    }

    /**
     * The region overloads serve calls made before a region is stored, as in registration, and
     * skip the null check that getRegion adds.
     */
    public String getExposureAnalyticsRegistrationUrl(ExposureAnalyticsRegion region)
    {
        return exposureAnalyticsUrls.get(region) + ms_registrationPath;
    }

    /**
     * Same path as the region overload, with the region read through getRegion, which throws if
     * none is configured.
     */
    public String getExposureAnalyticsRegistrationUrl()
    {
        return exposureAnalyticsUrls.get(getRegion()) + ms_registrationPath;
    }

    public String getExposureAnalyticsDeregistrationUrl(ExposureAnalyticsRegion region)
    {
        return exposureAnalyticsUrls.get(region) + ms_deregistrationPath;
    }

    public String getExposureAnalyticsDeregistrationUrl()
    {
        return exposureAnalyticsUrls.get(getRegion()) + ms_deregistrationPath;
    }

    public String getExposureAnalyticsRefreshUrl(ExposureAnalyticsRegion region)
    {
        return exposureAnalyticsUrls.get(region) + ms_refreshPath;
    }

    public String getExposureAnalyticsRefreshUrl()
    {
        return exposureAnalyticsUrls.get(getRegion()) + ms_refreshPath;
    }

    public String getExposureAnalyticsSpMetadataUrl(ExposureAnalyticsRegion region)
    {
        return exposureAnalyticsUrls.get(region) + ms_sPMetaDataPath;
    }

    public String getExposureAnalyticsSpMetadataUrl()
    {
        return exposureAnalyticsUrls.get(getRegion()) + ms_sPMetaDataPath;
    }

    public String getExposureAnalyticsCheckTimeUrl(ExposureAnalyticsRegion region)
    {
        return exposureAnalyticsUrls.get(region) + ms_checkTimePath;
    }

    public String getExposureAnalyticsCheckTimeUrl()
    {
        return exposureAnalyticsUrls.get(getRegion()) + ms_checkTimePath;
    }

    /**
     * Only the no-argument form exists for the asset download and collector URLs, so both need a
     * stored region.
     */
    public String getExposureAnalyticsAssetDownloadUrl()
    {
        return exposureAnalyticsUrls.get(getRegion()) + ms_assetDownloadPath;
    }

    public String getCollectorUrl()
    {
        // Returns a bare base URL from collectorUrls, with no path appended.
        return collectorUrls.get(getRegion());
    }

    /**
     * Get the ExposureAnalyticsRegion stored in the NSC configuration.
     *
     * @return the configured region, never null
     */
    public ExposureAnalyticsRegion getRegion()
    {
        // Throws NullPointerException with this message when no region is stored; an unset
        // NSCConfig also throws NullPointerException here.
        ExposureAnalyticsRegion region = m_nscConfig.getExposureAnalyticsRegion();
        return Objects.requireNonNull(region, "The Exposure Analytics region cannot be null.");
    }

}
