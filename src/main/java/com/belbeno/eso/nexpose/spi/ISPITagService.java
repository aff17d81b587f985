package com.belbeno.eso.nexpose.spi;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.TagResponse;
import com.belbeno.eso.nexpose.domain.TagSummary;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The tags of the console, as the service provider interface offers them.
 */
public interface ISPITagService
{
   Collection<TagSummary> getTagSummaries();

   boolean tagExist(int tagId);

   TagResponse tagAssets(int tagId, Set<String> assetIds) throws SPIServiceException;

   /**
    * Tags each set of assets with the tag of its key.
    */
   TagResponse createAndAddTags(Map<Long, Set<String>> assets) throws SPIServiceException;
}
