package com.belbeno.nexpose.nsc.web.cache;

import com.google.common.cache.Cache;

import java.util.Objects;
import java.util.concurrent.Callable;

import org.springframework.cache.guava.GuavaCache;

/**
 * The cache of the web application: resolved static resources and localized resources, held in
 * one Guava cache whose statistics the console can show.
 */
public class WebCache implements org.springframework.cache.Cache
{
    /**
     * The name of the cache.
     */
    public static final String NAME = "web";

    private final Cache<Object, Object> m_cache;
    private final GuavaCache m_springCache;

    public WebCache(Cache<Object, Object> cache)
    {
        m_cache = Objects.requireNonNull(cache, "The cache cannot be null.");
        m_springCache = new GuavaCache(NAME, cache);
    }

    /**
     * @return the Guava cache.
     */
    public Cache<Object, Object> getCache()
    {
        return m_cache;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    /**
     * The raw type lets each user read the cache with the key and value types it stores.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Cache getNativeCache()
    {
        return m_cache;
    }

    @Override
    public ValueWrapper get(Object key)
    {
        return m_springCache.get(key);
    }

    @Override
    public <T> T get(Object key, Class<T> type)
    {
        return m_springCache.get(key, type);
    }

    @Override
    public <T> T get(Object key, Callable<T> valueLoader)
    {
        return m_springCache.get(key, valueLoader);
    }

    @Override
    public void put(Object key, Object value)
    {
        m_springCache.put(key, value);
    }

    @Override
    public ValueWrapper putIfAbsent(Object key, Object value)
    {
        return m_springCache.putIfAbsent(key, value);
    }

    @Override
    public void evict(Object key)
    {
        m_springCache.evict(key);
    }

    @Override
    public void clear()
    {
        m_springCache.clear();
    }
}
