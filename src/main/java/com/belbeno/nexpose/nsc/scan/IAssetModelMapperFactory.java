package com.belbeno.nexpose.nsc.scan;

import com.belbeno.nex.nsc.asset.manager.mapper.AssetModelMapper;

/**
 * Interface specifying how this entity creates an @AssetModelMapper
 *
 */
public interface IAssetModelMapperFactory
{
    /**
     * Returns a mapper configured by the given settings.
     */
    AssetModelMapper newAssetModelMapper(AssetModelMapperSettings settings);
}
