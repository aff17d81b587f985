package com.belbeno.config;

import java.util.Iterator;

/**
 * Named settings.
 */
public interface IConfiguration
{
    /**
     * Returns the value of the setting, or null.
     */
    String get(String name);

    /**
     * Returns the names of the settings.
     */
    Iterator<String> getNames();
}
