package com.belbeno.nexpose.config.discovery;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * Type-safe ID of a stored discovery query.
 */
public class DiscoveryQueryID extends TypeSafeLongID
{
    public DiscoveryQueryID(Long id)
    {
        super(id);
    }
}
