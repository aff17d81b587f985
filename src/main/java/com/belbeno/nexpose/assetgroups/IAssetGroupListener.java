/*
 * Callbacks for asset group removal, creation, update and refresh within a silo. Every event
 * carries identifiable groups, and the update event also passes flags for privilege and
 * description changes.
 */
package com.belbeno.nexpose.assetgroups;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;

public interface IAssetGroupListener
{
	void assetGroupRemoved(SiloID siloID, IdentifiableAssetGroup group);
	void assetGroupCreated(SiloID siloID, IdentifiableAssetGroup group);
    void assetGroupUpdated(SiloID siloID, IdentifiableAssetGroup oldGroup, IdentifiableAssetGroup newGroup, boolean privilegeChanged, boolean descriptionUpdated);
	void assetGroupRefreshed(SiloID siloID, IdentifiableAssetGroup group);
}
