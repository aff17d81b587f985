package com.belbeno.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map from keys to int values.
 */
public class IntValueMap
{
    private final Map<Object, Integer> m_map = new HashMap<>();

    public void put(Object key, int value)
    {
        m_map.put(key, value);
    }

    /**
     * Returns the value of the key; fails when the key has none (check with
     * {@link #containsKey(Object)}).
     */
    public int get(Object key)
    {
        Integer value = m_map.get(key);
        if (value == null)
            throw new IllegalArgumentException("No value for " + key + ".");

        return value;
    }

    public boolean containsKey(Object key)
    {
        return m_map.containsKey(key);
    }
}
