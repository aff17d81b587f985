package com.belbeno.nex.nsc.asset.manager.mapper;

/**
 * Provides an asset model mapper of no particular scan.
 */
public interface IAssetModelMapperProvider
{
	AssetModelMapper getAssetModelMapper();
}
