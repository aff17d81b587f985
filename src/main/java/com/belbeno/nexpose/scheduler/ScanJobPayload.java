/*
 * Serializable base for scheduled scan job data that stores the silo and site IDs as plain String
 * and Integer values and builds new typed IDs on each getter call; getName joins them as
 * "<silo>-<site>", and isTimeLimited returns false unless a subclass overrides it.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;

import java.io.Serializable;

public abstract class ScanJobPayload implements Serializable
{
	public static final String PAYLOAD = "PAYLOAD";

	private String m_siloID;
	private Integer m_siteID;

	private static final long serialVersionUID = 918482687785435851L;

	public ScanJobPayload(SiloID siloID, SiteID siteID)
	{
		m_siloID = siloID.getID();
		m_siteID = siteID.getID();
	}

	public SiloID getSiloID()
	{
		return new SiloID(m_siloID);
	}

	public SiteID getSiteID()
	{
		return new SiteID(m_siteID);
	}

	public String getName()
	{
		return m_siloID + "-" + m_siteID;
	}

	public boolean isTimeLimited()
	{
		return false;
	}

}
