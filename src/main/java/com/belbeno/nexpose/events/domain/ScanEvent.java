package com.belbeno.nexpose.events.domain;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.scan.ScanID;

/**
 * Raised when a scan of a silo starts, changes or ends.
 */
public class ScanEvent extends NexposeDomainSiloEvent<ScanID>
{
    public ScanEvent(SiloID siloID, ScanID id, NexposeDomainSiloEventAction eventAction)
    {
        super(siloID, id, eventAction);
    }
}
