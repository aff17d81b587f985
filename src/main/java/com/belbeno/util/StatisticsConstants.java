package com.belbeno.util;

import java.util.Map;

/**
 * The names of the statistics that a scan engine reports, and readers of them.
 */
public final class StatisticsConstants
{
    public static final String SYSTEM_OS = "system.os";
    public static final String SYSTEM_LAST_UPDATE_ID = "system.lastUpdateID";
    public static final String SYSTEM_LAST_UPDATE_DATE = "system.lastUpdateDate";

    public static String getOS(Map<String, String> statistics)
    {
        return statistics.get(SYSTEM_OS);
    }

    /**
     * Returns the ID of the last update, or -1 when it is missing or not a number.
     */
    public static long getLastUpdateID(Map<String, String> statistics)
    {
        return getLong(statistics, SYSTEM_LAST_UPDATE_ID);
    }

    /**
     * Returns the time of the last update (milliseconds since the epoch), or -1 when it is missing
     * or not a number.
     */
    public static long getLastUpdateDate(Map<String, String> statistics)
    {
        return getLong(statistics, SYSTEM_LAST_UPDATE_DATE);
    }

    private static long getLong(Map<String, String> statistics, String name)
    {
        String value = statistics.get(name);
        try
        {
            return value == null ? -1 : Long.parseLong(value.trim());
        }
        catch (NumberFormatException exception)
        {
            return -1;
        }
    }

    private StatisticsConstants()
    {
    }
}
