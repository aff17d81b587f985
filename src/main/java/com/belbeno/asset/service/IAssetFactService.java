package com.belbeno.asset.service;

/**
 * The asset manager's service of the facts of assets, which the console's container holds for the host that
 * loads the service provider interface.
 */
public interface IAssetFactService
{
}
