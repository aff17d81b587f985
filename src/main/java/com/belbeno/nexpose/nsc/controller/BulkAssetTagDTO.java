package com.belbeno.nexpose.nsc.controller;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.tag.TagID;

import java.util.HashSet;
import java.util.Set;

/**
 * A data transfer object for bulk modifications to assets and tags.
 *
 */
public class BulkAssetTagDTO
{
    /**
     * @return the set of assets that were selected.
     */
    public Set<AssetID> getAssets()
    {
        // Returns the live set. BulkController copies it for each tag.
        return m_assetIDs;
    }

    /**
     * Sets the assets selected.
     * @param assetIDs The assets selected.
     */
    public void setAssets(Set<AssetID> assetIDs)
    {
        m_assetIDs = assetIDs;
    }

    /**
     * @return The set of tags selected.
     */
    public Set<TagID> getTags()
    {
        return m_tagIDs;
    }

    /**
     * Sets the tags selected.
     */
    public void setTags(Set<TagID> tagIDs)
    {
        m_tagIDs = tagIDs;
    }

    /**
     * Both sets start empty, so the getters return an empty set when the setters are never called.
     * The setters store the given set itself.
     */
    private Set<AssetID> m_assetIDs = new HashSet<AssetID>();
    private Set<TagID> m_tagIDs = new HashSet<TagID>();
}
