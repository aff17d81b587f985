/*
 * Callbacks for an asset group update, with the old and new group, and for a save or removal, each
 * scoped to a silo.
 */
package com.belbeno.nexpose.assetgroups;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.asset.group.AssetGroup;

public interface IAssetGroupHook
{
	void assetGroupUpdate(SiloID siloID, AssetGroup oldGroup, AssetGroup newGroup);
	void assetGroupSaved(SiloID siloID, AssetGroup saved);
	void assetGroupRemoved(SiloID siloID, AssetGroup removed);
}
