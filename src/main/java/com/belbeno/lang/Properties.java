package com.belbeno.lang;

/**
 * Reads switches from the system properties.
 */
public final class Properties
{
    /**
     * Tells whether the system property is set to "true" (case ignored).
     */
    public static boolean isPropertyEnabled(String name)
    {
        String value = System.getProperty(name);
        return value != null && "true".equalsIgnoreCase(value.trim());
    }

    /**
     * Tells whether the system property is set to "false" (case ignored).
     */
    public static boolean isPropertyDisabled(String name)
    {
        String value = System.getProperty(name);
        return value != null && "false".equalsIgnoreCase(value.trim());
    }

    private Properties()
    {
    }
}
