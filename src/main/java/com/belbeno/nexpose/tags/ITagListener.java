/*
 * Callback contract for tag changes within a silo: creation, removal, criticality tag updates, and
 * tag updates that carry no payload, a new asset collection, or new asset IDs.
 */
package com.belbeno.nexpose.tags;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.asset.AssetCollectionID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.assetgroups.AssetGroupUpdateManager;

import java.util.Collection;

/**
 * Interface for Tag signaling
 */
public interface ITagListener
{
	void setAssetGroupUpdateManager(AssetGroupUpdateManager updateManager);

	void tagCreated(SiloID siloID, TagID newTagID);
	void tagUpdated(SiloID siloID, TagID tagID, AssetCollectionID newAssetCollectionID);
	void tagUpdated(SiloID siloID, TagID tagID);
	void tagUpdated(SiloID siloID, TagID tagID, Collection<AssetID> newAssetIDs);
	void tagRemoved(SiloID siloID, TagID tagID);
	void criticalityTagsUpdated(SiloID siloID, Collection<TagID> tags);
}
