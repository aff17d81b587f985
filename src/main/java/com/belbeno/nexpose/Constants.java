/*
 * Reads tuning values from JVM system properties once, when the class is first initialised, and
 * uses the given default for any property that is not set. A non-numeric value for an integer
 * property makes Integer.parseInt throw during that initialisation, so every use of the class then
 * fails.
 */
package com.belbeno.nexpose;

public class Constants
{
    public static final int MAX_RETRIES = Integer.parseInt(System.getProperty("com.belbeno.max.retries", "20"));
    public static final int RETRY_SLEEP_TIME_MILLIS = Integer.parseInt(System.getProperty("com.belbeno.update.sleep.time.millis", "100"));
    public static final String EA_ASSET_DOWNLOAD_TIME_HOUR_MIN_STRING = System.getProperty("com.belbeno.ea.asset.download.time", "");
    public static final int EA_ASSET_DOWNLOAD_INTERVAL_HOURS = Integer.parseInt(System.getProperty("com.belbeno.ea.asset.download.interval", "6"));
    public static final int EA_ASSET_DOWNLOAD_MAX_BACKFILL_INTERVAL_DAYS = Integer.parseInt(System.getProperty("com.belbeno.ea.asset.download.max.backfill.interval", "7"));
    public static final int EA_ASSET_DOWNLOAD_PAGE_SIZE = Integer.parseInt(System.getProperty("com.belbeno.ea.asset.download.page.size", "100"));

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so a misspelt value
     * silently means false.
     */
    public static final boolean EA_ASSET_IGNORE_INCOMPLETE_EA_ASSET_INTEGRATION = Boolean.parseBoolean(System.getProperty("com.belbeno.ea.ignore.incomplete.asset.integration", Boolean.FALSE.toString()));
}
