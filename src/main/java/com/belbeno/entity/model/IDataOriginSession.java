package com.belbeno.entity.model;

import java.util.UUID;

/**
 * Records where the assets of a data origin went: added, removed, or merged into another asset.
 */
public interface IDataOriginSession
{
    void assetAdded(UUID assetID);

    void assetRemoved(UUID assetID);

    /**
     * The asset now continues as another one.
     */
    void assetIDVersionedTo(UUID assetID, UUID newAssetID);
}
