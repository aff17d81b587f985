package com.belbeno.service.dhcp.api;

/**
 * Receives what the DHCP service reports about configurations.
 */
public interface IDHCPListener
{
   void configurationResult(IDHCPConfigureResult result);
}
