package com.belbeno.service.dhcp.api;

import com.belbeno.service.api.IProviderService;
import com.belbeno.service.dhcp.DHCPConfiguration;
import com.belbeno.service.event.api.IEventListener;

import java.util.UUID;

/**
 * A service that discovers assets from DHCP traffic, for configurations it runs. It reports on
 * configurations to its configuration listeners and the assets it finds to the configuration's
 * event listener.
 */
public interface IDHCPService extends IProviderService
{
   void addConfigMessageListener(IDHCPListener listener);

   /**
    * @throws IllegalArgumentException if the configuration is not valid.
    */
   void validateConfig(DHCPConfiguration configuration);

   /**
    * Tests the configuration; the result goes to the configuration listeners.
    */
   void testConfig(DHCPConfiguration configuration);

   boolean isConfigActive(DHCPConfiguration configuration);

   void startConfiguration(DHCPConfiguration configuration, IEventListener listener);

   void stopConfiguration(UUID configurationID);

   void removeEventListener(IEventListener listener);
}
