package com.belbeno.nexpose.events.domain;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;

/**
 * Raised when an asset group of a silo is created, updated or deleted.
 */
public class AssetGroupEvent extends NexposeDomainSiloEvent<AssetGroupID>
{
    public AssetGroupEvent(SiloID siloID, AssetGroupID id, NexposeDomainSiloEventAction eventAction)
    {
        super(siloID, id, eventAction);
    }
}
