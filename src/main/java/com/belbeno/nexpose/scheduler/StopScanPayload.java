package com.belbeno.nexpose.scheduler;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;

public class StopScanPayload extends ScanJobPayload
{

    private long m_scanID;

    /**
     * Changing this makes payloads serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1606056323254182560L;

    /**
     * @param siloID the silo of the scan
     * @param siteID the site of the scan
     * @param scanID the scan that should be stopped
     */
    public StopScanPayload(SiloID siloID, SiteID siteID, ScanID scanID)
    {
        super(siloID, siteID);
        // The cast requires the ID to be a Long; another type throws ClassCastException and null
        // throws NullPointerException.
        m_scanID = (Long) scanID.getID();
    }

    public ScanID getScanID()
    {
        // Each call returns a new ScanID built from the stored long.
        return new ScanID(m_scanID);
    }

}
