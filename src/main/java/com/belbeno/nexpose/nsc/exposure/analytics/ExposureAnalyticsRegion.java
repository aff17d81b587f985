/*
 * Regions used as keys into the per-region URL maps.
 */
package com.belbeno.nexpose.nsc.exposure.analytics;

public enum ExposureAnalyticsRegion
{
    US_EAST_1,
    EU_CENTRAL_1;
}
