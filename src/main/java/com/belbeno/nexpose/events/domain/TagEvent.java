package com.belbeno.nexpose.events.domain;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.tag.TagID;

/**
 * Raised when a tag of a silo is created, updated or deleted.
 */
public class TagEvent extends NexposeDomainSiloEvent<TagID>
{
    public TagEvent(SiloID siloID, TagID id, NexposeDomainSiloEventAction eventAction)
    {
        super(siloID, id, eventAction);
    }
}
