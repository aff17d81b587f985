package com.belbeno.eso.nexpose.spi;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.AssetSummary;
import com.belbeno.ingestor.Ingestable;
import com.belbeno.model.asset.context.AssetCollectorContext;
import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;
import com.belbeno.recog.RecogMatchers;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

/**
 * The assets of the console, as the service provider interface offers them.
 */
public interface ISPIAssetService
{
   /**
    * @return the options of the asset filters, as JSON.
    */
   String getAssetFilterOptions(String siloId, Locale locale) throws SPIServiceException;

   AssetSummary getSiteAssetSummary(String siloId) throws SPIServiceException;

   /**
    * @return how many assets were added to the site's scan targets.
    */
   int importAssets(TypeSafeIntegerID siteID, Collection<Ingestable<com.belbeno.model.asset.Asset>> assets, AssetCollectorContext context);

   void registerChangeEventListener(IAssetRiskScoreChangeListener listener);

   void removeChangeEventListener(IAssetRiskScoreChangeListener listener);

   void registerNewUnassessedAssetDiscoveredEventListener(IAssetDiscoveredListener listener);

   void removeNewUnassessedAssetDiscoveredEventListener(UUID workflowID);

   void registerKnownAssetDiscoveredEventListener(IAssetDiscoveredListener listener);

   void removeKnownAssetDiscoveredEventListener(UUID workflowID);

   RecogMatchers getOperatingSystemMatcher();
}
