package com.belbeno.service.api;

import java.util.List;

/**
 * Knows the providers of services and the services they offer.
 */
public interface IProviderRegistry
{
   IProvider getLocalProvider();

   /**
    * @return the services of the type that all providers offer.
    */
   <T extends IProviderService> List<T> getServices(Class<T> type);

   /**
    * @return the service of the type of the provider that has the property, such as the ID of a
    * scan engine, or null.
    */
   <T extends IProviderService> T getService(Class<T> type, Object providerProperty);

   void addServiceListener(IServiceAvailabilityListener listener);
}
