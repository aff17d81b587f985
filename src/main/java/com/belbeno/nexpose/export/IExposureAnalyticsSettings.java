package com.belbeno.nexpose.export;

/**
 * Tells whether Exposure Analytics is enabled, so that domain documents are exported.
 */
public interface IExposureAnalyticsSettings
{
    boolean getEaEnabled();
}
