package com.belbeno.service.api;

/**
 * Learns of the services that providers install and uninstall.
 */
public interface IServiceAvailabilityListener
{
   void serviceInstalled(IProvider provider, IProviderService service);

   void serviceUninstalled(IProvider provider, IProviderService service);
}
