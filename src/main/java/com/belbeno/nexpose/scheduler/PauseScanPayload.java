/*
 * Carries the scan being paused for a silo and site, with an optional reason and engine ID; the
 * engine ID can also be set later.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;

public class PauseScanPayload extends ScanJobPayload {

	/**
	 * The scan ID is stored as a primitive long, and getScanID wraps it in a new ScanID on each
	 * call.
	 */
	private long m_scanID;
    private String m_reason;
    private String m_engineID;

    private static final long serialVersionUID = 1572536162547435990L;

	/**
	 * The reason and engine ID stay null in any constructor that does not take them.
	 */
	public PauseScanPayload(SiloID siloID, SiteID siteID, ScanID scanID, String reason) {
		this(siloID, siteID, scanID);
		m_reason = reason;
	}

    public PauseScanPayload(SiloID siloID, SiteID siteID, ScanID scanID, String reason, String engineID) {
        this(siloID, siteID, scanID);
        m_reason = reason;
        m_engineID = engineID;
    }

	public PauseScanPayload(SiloID siloID, SiteID siteID, ScanID scanID) {
		super(siloID, siteID);
		// The cast requires the scan ID's value to be a Long.
		m_scanID = (Long) scanID.getID();
	}

	public ScanID getScanID() {
		return new ScanID(m_scanID);
	}

	public String getReason() {
		return m_reason;
	}

    public String getEngineID() {
        return m_engineID;
    }

    public void setEngineID(String engineID) {
        m_engineID = engineID;
    }
}
