package com.belbeno.content.service;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the content service registries: the one registered for a type, else the first that
 * the service loader finds for it.
 */
public final class ContentServiceRegistryFactory
{
   private static final Map<Class<?>, Object> ms_registries = new ConcurrentHashMap<>();

   private ContentServiceRegistryFactory()
   {
   }

   /**
    * Registers the registry that {@link #get(Class)} hands out for the type.
    */
   public static <T> void register(Class<T> type, T registry)
   {
      ms_registries.put(type, registry);
   }

   /**
    * @return the registry for the type.
    * @throws IllegalStateException if there is none.
    */
   public static <T> T get(Class<T> type)
   {
      Object registry = ms_registries.get(type);
      if (registry == null)
      {
         Iterator<T> loaded = ServiceLoader.load(type).iterator();
         if (!loaded.hasNext())
            throw new IllegalStateException("No content service registry for " + type.getName());
         registry = loaded.next();
         ms_registries.putIfAbsent(type, registry);
      }
      return type.cast(registry);
   }
}
