/*
 * Holds one scan's activity on a scan engine: the engine, site and scan IDs with their names, the
 * start time, duration, live node count and vulnerability count. Every field is set and read
 * through plain accessors, with no validation and no logic linking the values.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;

public class ScanEngineActivityDTO
{
    /**
     * Protected, unlike the other fields, so subclasses can read or set it directly; all other
     * fields are reached only through accessors.
     */
    protected EngineID m_engineID;
    private SiteID m_siteID;
    private ScanID m_scanID;
    private String m_engineName;
    private String m_siteName;
    /**
     * Primitive fields default to 0 until set, so an unset start time, duration or count cannot be
     * told apart from a real zero.
     */
    private long m_startTime;
    private long m_duration;
    /**
     * Exposed through getLiveNodeCount and setLiveNodeCount rather than under the field's own
     * name.
     */
    private int m_nodesLive;
    private int m_vulnerabilityCount;
    
    public EngineID getEngineID()
    {
        return m_engineID;
    }

    public void setEngineID(EngineID engineID)
    {
        m_engineID = engineID;
    }

    public void setSiteID(SiteID siteID)
    {
        m_siteID = siteID;
    }

    public SiteID getSiteID()
    {        
        return m_siteID;
    }

    public void setScanID(ScanID scanID)
    {
        m_scanID = scanID;
    }

    public ScanID getScanID()
    {
        return m_scanID;
    }

    public String getEngineName()
    {
        return m_engineName;
    }

    public void setEngineName(String engineName)
    {
        m_engineName = engineName;
    }

    public String getSiteName()
    {
        return m_siteName;
    }

    public void setSiteName(String siteName)
    {
        m_siteName = siteName;
    }

    public long getStartTime()
    {
        return m_startTime;
    }

    public void setStartTime(long startTime)
    {
        m_startTime = startTime;
    }

    public long getDuration()
    {
        return m_duration;
    }

    public void setDuration(long duration)
    {
        m_duration = duration;
    }

    public int getLiveNodeCount()
    {
        return m_nodesLive;
    }

    public void setLiveNodeCount(int nodesLive)
    {
        m_nodesLive = nodesLive;
    }

    public int getVulnerabilityCount()
    {
        return m_vulnerabilityCount;
    }

    public void setVulnerabilityCount(int vulnerabilityCount)
    {
        m_vulnerabilityCount = vulnerabilityCount;
    }
}
