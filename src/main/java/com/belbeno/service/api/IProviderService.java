package com.belbeno.service.api;

/**
 * A service that a provider offers.
 */
public interface IProviderService
{
   /** The states of a service. */
   enum State
   {
      ONLINE,
      OFFLINE
   }

   IProvider getProvider();

   State getState();

   void addStateListener(IStateListener<Object> listener);

   void removeStateListener(IStateListener<Object> listener);
}
