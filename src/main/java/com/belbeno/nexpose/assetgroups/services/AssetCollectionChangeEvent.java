package com.belbeno.nexpose.assetgroups.services;

import com.google.common.collect.ImmutableList;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.nsc.asset.AssetID;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An event describing the assets that were added to and removed from an asset group.
 */
public class AssetCollectionChangeEvent extends StaticAssetCollectionEvent {

    /** Has the asset list been modified? */
    private boolean m_assetsChanged = false;
    /**
     * Both lists are non-null once the constructor ends and hold no duplicate IDs, since they are
     * built from HashSets; their order is unspecified.
     */
    private Collection<AssetID> m_assetsAdded;
    private Collection<AssetID> m_assetsRemoved;

    /**
     * Constructor that takes the previous asset group, and the current/new asset group
     * and generates a list of differences.
     *
     * @param siloID The silo the asset group belongs to.
     * @param previousAssetGroup The previous version of the asset group.
     * @param currentAssetGroup The current version of the asset group.
     */
    public AssetCollectionChangeEvent(SiloID siloID, IdentifiableAssetGroup previousAssetGroup, IdentifiableAssetGroup currentAssetGroup,
                                      AssetCollectionEventType event_type) {
        // Only the current group's ID identifies the event; the previous group contributes nothing
        // but its membership.
        super(siloID, currentAssetGroup.getID(), event_type);
        Collection<AssetID> temp_assetsAdded;
        Collection<AssetID> temp_assetsRemoved;
        // Set up object state.
        Set<AssetID> oldAssets = new HashSet<>(previousAssetGroup.getAssets());
        // Copying into HashSets drops duplicate IDs and lets the loop below remove matches without
        // touching either group's own collection.
        Set<AssetID> newAssets = new HashSet<>(currentAssetGroup.getAssets());

        // This also handles superfluous cases where both the new list and
        // the old list are empty.
        if (oldAssets.size() < 1 && newAssets.size() > 0) {
            // all of the arguments are new assets simply add them
            // and there were no deleted assets.
            m_assetsAdded = new ImmutableList.Builder<AssetID>().addAll(newAssets).build();
            // Both result lists are immutable, so holders of the event cannot change what it
            // reports.
            m_assetsRemoved = Collections.<AssetID>emptyList();
        } else if (newAssets.size() < 1 && oldAssets.size() > 0) {
            // all of the assets were deleted - simply remove them
            // and there were no added assets.
            m_assetsRemoved = new ImmutableList.Builder<AssetID>().addAll(oldAssets).build();
            m_assetsAdded = Collections.<AssetID>emptyList();
        } else {
            // For each asset in the list of new assets check if they were in the
            // original data set or not. If the asset was in the old data set then
            // remove it from both collections. What this will leave over will
            // be truly new assets (for m_assetsAdded) and truly removed assets
            // (for m_assetsRemoved). The two lists can be defined as the non-set-union
            // minus the intersection which defines the list of matches that should be
            // removed from each list.

            for (AssetID assetID : currentAssetGroup.getAssets()) {
                // Matches are dropped from both sets. Example: old {1,2,3}, new {2,3,4} leaves
                // added [4] and removed [1]. When both groups are empty this branch runs with
                // nothing to match and both lists end up empty.
                if (oldAssets.contains(assetID)) {
                    // match found, drop it from both sets so it is not tallied.
                    newAssets.remove(assetID);
                    oldAssets.remove(assetID);
                }
            }

            // Set the temporary sub-data structures to the immutable set copies of
            // the new and old list.
            temp_assetsRemoved = (new ImmutableList.Builder<AssetID>().addAll(oldAssets)).build();
            temp_assetsAdded = (new ImmutableList.Builder<AssetID>().addAll(newAssets)).build();

            // Set the private member variables to the temporary data structures.
            m_assetsAdded = (temp_assetsAdded);
            m_assetsRemoved = (temp_assetsRemoved);
        }
        m_assetsChanged = !m_assetsAdded.isEmpty() || !m_assetsRemoved.isEmpty();
    }

    /**
     * @return Whether the asset list has been modified.
     */
    public boolean getAssetsChanged() {
        return m_assetsChanged;
    }

    /**
     * @return The list of assets added.
     */
    public Collection<AssetID> getAssetsAdded() {
        return m_assetsAdded;
    }

    /**
     * @return The list of assets removed.
     */
    public Collection<AssetID> getAssetsRemoved() {
        return m_assetsRemoved;
    }

    /**
     * Returns the modified asset IDs: the removed assets followed by the added assets.
     * 
     * @return the modified asset ids
     */
    @Override
    public Collection<AssetID> getModifiedAssetIDs() {
        // The two lists are disjoint after the diff, so no ID appears twice; removed IDs come
        // first.
        return (new ImmutableList.Builder<AssetID>()).addAll(m_assetsRemoved).addAll(m_assetsAdded).build();
    }
}
