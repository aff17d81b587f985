package com.belbeno.handlers.plugin.oval.collector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the results of OVAL evaluation on an asset, by key.
 *
 * @param <K> the key type
 * @param <V> the result type
 */
public class ResourceCache<K, V>
{
   private final Map<K, V> m_resources = new ConcurrentHashMap<>();

   public void cacheResource(K key, V resource)
   {
      m_resources.put(key, resource);
   }

   public boolean hasResourceForKey(K key)
   {
      return m_resources.containsKey(key);
   }

   /**
    * @return the result of the key, or null.
    */
   public V getCachedResource(K key)
   {
      return m_resources.get(key);
   }
}
