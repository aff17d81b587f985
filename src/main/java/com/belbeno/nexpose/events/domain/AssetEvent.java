package com.belbeno.nexpose.events.domain;

import com.belbeno.ingestor.DataOrigin;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.asset.AssetID;

/**
 * Raised when an asset of a silo is created, integrated, updated or deleted. The origin tells
 * where the asset's data came from; it is null when the change came from the console itself.
 */
public class AssetEvent extends NexposeDomainSiloEvent<AssetID>
{
    private final DataOrigin m_origin;

    public AssetEvent(SiloID siloID, DataOrigin origin, AssetID assetID, NexposeDomainSiloEventAction eventAction)
    {
        super(siloID, assetID, eventAction);
        m_origin = origin;
    }

    public DataOrigin getOrigin()
    {
        return m_origin;
    }
}
