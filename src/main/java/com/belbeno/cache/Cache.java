package com.belbeno.cache;

import java.util.Iterator;

import com.belbeno.log.ILogSink;

/**
 * A cache of resources by key.
 *
 * @param <K> The type of the keys.
 * @param <V> The type of the resources.
 */
public interface Cache<K, V>
{
    /**
     * Returns the resource of the key, or null.
     */
    V getCachedResource(Object key);

    void setCachedResource(K key, V resource);

    Iterator<K> getKeyIterator();

    int size();

    /**
     * Releases the cache, telling the sink of any trouble.
     */
    void close(ILogSink sink);
}
