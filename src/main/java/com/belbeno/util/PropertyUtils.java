package com.belbeno.util;

import com.belbeno.log.ILogSink;

/**
 * Reads settings from the system properties. A value that is not valid is reported to the log
 * sink (when one is given) and the default is used instead.
 */
public final class PropertyUtils
{
    /** The system property that names the vulnerability check framework in use. */
    public static final String SYSTEM_FRAMEWORK_ID_PROPERTY = "com.belbeno.framework.id";

    /**
     * Returns the integer property, or the default when it is not set, not a number or outside
     * min to max (both included).
     */
    public static int getInteger(String name, int min, int max, int defaultValue, ILogSink sink)
    {
        return (int)getLong(name, min, max, defaultValue, sink);
    }

    /**
     * Returns the long property, or the default when it is not set, not a number or outside min to
     * max (both included).
     */
    public static long getLong(String name, long min, long max, long defaultValue, ILogSink sink)
    {
        String value = System.getProperty(name);
        if (value == null)
            return defaultValue;

        try
        {
            long number = Long.parseLong(value.trim());
            if (number >= min && number <= max)
                return number;

            report(sink, "The value " + value + " of the property " + name + " is not between " + min + " and " + max
                + "; " + defaultValue + " is used.");
        }
        catch (NumberFormatException exception)
        {
            report(sink, "The value " + value + " of the property " + name + " is not a number; " + defaultValue
                + " is used.");
        }
        return defaultValue;
    }

    /**
     * Returns the boolean property ("true" or "false", case ignored), or the default when it is not
     * set or neither.
     */
    public static boolean getBoolean(String name, boolean defaultValue, ILogSink sink)
    {
        String value = System.getProperty(name);
        if (value == null)
            return defaultValue;

        value = value.trim();
        if (value.equalsIgnoreCase("true"))
            return true;
        if (value.equalsIgnoreCase("false"))
            return false;

        report(sink, "The value " + value + " of the property " + name + " is not true or false; " + defaultValue
            + " is used.");
        return defaultValue;
    }

    /**
     * Returns the string property, or the default when it is not set.
     */
    public static String getString(String name, String defaultValue, ILogSink sink)
    {
        return System.getProperty(name, defaultValue);
    }

    /**
     * Returns the ID of the vulnerability check framework in use (0 when the property is not set).
     */
    public static int getSystemFrameworkID()
    {
        return getInteger(SYSTEM_FRAMEWORK_ID_PROPERTY, 0, Integer.MAX_VALUE, 0, null);
    }

    private static void report(ILogSink sink, String message)
    {
        if (sink != null)
            sink.log(ILogSink.WARN, message);
    }

    private PropertyUtils()
    {
    }
}
