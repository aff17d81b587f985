package com.belbeno.eso.nexpose.spi;

import com.belbeno.eso.nexpose.domain.Asset;

import java.util.Collection;

/**
 * The asset groups of the console, as the service provider interface offers them.
 */
public interface ISPIAssetGroupService
{
   Collection<Asset> getAssets(int assetGroupId);
}
