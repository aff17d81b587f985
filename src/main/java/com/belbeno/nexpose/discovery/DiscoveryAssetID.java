package com.belbeno.nexpose.discovery;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * Type-safe ID of an asset found by a discovery connection.
 */
public class DiscoveryAssetID extends TypeSafeLongID
{
    public DiscoveryAssetID(Long id)
    {
        super(id);
    }
}
