package com.belbeno.nexpose.events.domain;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;

/**
 * Raised when a site of a silo is created, updated or deleted.
 */
public class SiteEvent extends NexposeDomainSiloEvent<SiteID>
{
    public SiteEvent(SiloID siloID, SiteID id, NexposeDomainSiloEventAction eventAction)
    {
        super(siloID, id, eventAction);
    }
}
