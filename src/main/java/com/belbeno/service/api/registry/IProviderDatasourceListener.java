package com.belbeno.service.api.registry;

import com.belbeno.service.api.IProviderID;

/**
 * Learns of the providers that a data source finds, loses and sees go on and off line.
 *
 * @param <T> the type of the IDs of the providers.
 */
public interface IProviderDatasourceListener<T extends IProviderID>
{
   void providerDiscovered(T id);

   void providerRemoved(T id);

   void providerOnline(T id);

   void providerOffline(T id);
}
