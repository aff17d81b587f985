package com.belbeno.service.dhcp.api;

import com.belbeno.service.dhcp.DHCPConfiguration;

import java.util.UUID;

/**
 * What the DHCP service reports about a configuration it started or tested.
 */
public interface IDHCPConfigureResult
{
   UUID getID();

   String getName();

   DHCPConfiguration.Status getStatus();

   String getMessage();
}
