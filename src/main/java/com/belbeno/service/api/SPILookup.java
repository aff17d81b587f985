package com.belbeno.service.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Finds the implementations of service provider interfaces that the class path declares (in
 * META-INF/services).
 */
public final class SPILookup
{
   private SPILookup()
   {
   }

   /**
    * @return the first implementation of the interface, or null if there is none.
    */
   public static <T> T getService(Class<T> type)
   {
      Iterator<T> services = ServiceLoader.load(type).iterator();
      return services.hasNext() ? services.next() : null;
   }

   /**
    * @return all the implementations of the interface.
    */
   public static <T> Collection<T> getServices(Class<T> type)
   {
      List<T> services = new ArrayList<>();
      ServiceLoader.load(type).forEach(services::add);
      return services;
   }
}
