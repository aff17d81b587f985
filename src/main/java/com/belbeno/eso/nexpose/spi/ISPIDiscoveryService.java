package com.belbeno.eso.nexpose.spi;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.DiscoverAssetDTO;
import com.belbeno.eso.nexpose.domain.DiscoveryConfigurationSummary;
import com.belbeno.eso.nexpose.domain.FilterCriteria;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

/**
 * The discovery connections of the console, as the service provider interface offers them.
 */
public interface ISPIDiscoveryService
{
   Collection<DiscoveryConfigurationSummary> getAllDiscoveryConfigurations() throws SPIServiceException;

   /**
    * @return the options of the filters of discovered assets, as JSON.
    */
   String getAllDiscoveryMetadataOptions(Locale locale) throws SPIServiceException;

   Collection<DiscoverAssetDTO> getDiscoveredAssetsSummary(int discoveryId, Set<FilterCriteria> filterCriteria, String siloId, Locale locale)
      throws SPIServiceException;
}
