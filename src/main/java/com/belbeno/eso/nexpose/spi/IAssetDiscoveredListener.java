package com.belbeno.eso.nexpose.spi;

import java.util.Set;
import java.util.UUID;

/**
 * Learns of the assets found in the sites of a silo that it watches and that match its filter.
 */
public interface IAssetDiscoveredListener
{
   /**
    * @return the workflow the listener belongs to, by which it is removed.
    */
   UUID getWorkflowID();

   String getSiloID();

   Set<Integer> getSiteIDSet();

   /**
    * @return the asset search filter, as JSON, that assets must match.
    */
   String getAssetFilterCriteria();

   void assetDiscovered(long assetID, String fullyQualifiedDomainName, String ipAddress);
}
