package com.belbeno.config;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named settings kept in the order they were set.
 */
public class Configuration implements IConfiguration
{
    private final Map<String, String> m_settings = new LinkedHashMap<>();

    public Configuration()
    {
    }

    public Configuration(Map<String, String> settings)
    {
        m_settings.putAll(settings);
    }

    public void set(String name, String value)
    {
        m_settings.put(name, value);
    }

    @Override
    public String get(String name)
    {
        return m_settings.get(name);
    }

    @Override
    public Iterator<String> getNames()
    {
        return m_settings.keySet().iterator();
    }

    public int settingCount()
    {
        return m_settings.size();
    }
}
