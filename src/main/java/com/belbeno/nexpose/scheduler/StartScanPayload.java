package com.belbeno.nexpose.scheduler;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.scan.ScanTargets;

import java.io.Serializable;
import java.util.List;

/**
 * Scan start data carried by a scheduled job; it is serialized, so field changes affect stored
 * payloads.
 */
public class StartScanPayload extends ScanJobPayload implements Serializable
{
    private Boolean       m_isResumable  = false;
    private Boolean       m_isTimeLimited = false;
    /**
     * Null unless a constructor received a duration above zero.
     */
    private Long          m_duration;
    private String        m_name;
    /**
     * Stays 0 when built with the deprecated constructor, which takes no schedule.
     */
    private int           m_scheduleID;
    @Deprecated
    private ScanTargets   m_hosts; //Deprecated in favor of HostsPayload
    private HostsPayload  m_hostsPayload;

    /**
     * Changing this makes payloads serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 3332721801200403516L;

    /**
     * Constructor
     * 
     * @param name ScanTemplate
     * @param scheduleID ScanScheduleID
     * @param siloID SiloID
     * @param siteID SiteID
     * @param isResumable True if the scan is resumable
     * @param duration Scan Duration
     */
    public StartScanPayload(
            String name,
            ScanScheduleID scheduleID,
            SiloID siloID,
            SiteID siteID,
            boolean isResumable,
            long duration)
    {
        // scheduleID must not be null; its getScheduleID is called directly.
        super(siloID, siteID);
        this.m_name = name;
        this.m_isResumable = isResumable;
        this.m_scheduleID = scheduleID.getScheduleID();
        // Only a positive duration marks the scan time limited; 0 or less leaves m_isTimeLimited
        // false and m_duration null.
        if (duration > 0)
        {
            this.m_isTimeLimited = true;
            this.m_duration = duration;
        }
        else
        {
            this.m_isTimeLimited = false;
        }
    }

    /**
     * Constructor with HostsPayload
     * @param name ScanTemplate
     * @param scheduleID ScanScheduleID
     * @param siloID SiloID
     * @param siteID SiteID
     * @param isResumable True if the scan is resumable
     * @param duration Scan Duration
     * @param targets Target hosts
     */
    public StartScanPayload(
            String name,
            ScanScheduleID scheduleID,
            SiloID siloID,
            SiteID siteID,
            boolean isResumable,
            long duration,
            ScanTargets targets,
            ScanTargets excludedTargets,
            List<Integer> includedAssets,
            List<Integer> excludedAssets)
    {
        super(siloID, siteID);
        this.m_name = name;
        this.m_isResumable = isResumable;
        this.m_scheduleID = scheduleID.getScheduleID();
        if (duration > 0)
        {
            this.m_isTimeLimited = true;
            this.m_duration = duration;
        }
        else
        {
            this.m_isTimeLimited = false;
        }
        // Included and excluded targets and asset IDs are kept together in one HostsPayload.
        this.m_hostsPayload = new HostsPayload(targets, excludedTargets, includedAssets, excludedAssets);
    }

    /**
     * @deprecated -- use the scheduleID instead of the template name.
     * @param name ScanTemplate
     * @param siloID SiloID
     * @param siteID SiteID
     * @param isResumable True if the scan is resumable
     * @param duration Scan Duration
     */
    @Deprecated
    public StartScanPayload( String name, SiloID siloID, SiteID siteID, boolean isResumable, long duration)
    {
        super(siloID, siteID);
        this.m_name = name;
        this.m_isResumable = isResumable;
        if (duration > 0)
        {
            this.m_isTimeLimited = true;
            this.m_duration = duration;
        }
        else
        {
            this.m_isTimeLimited = false;
        }
    }

    /**
     * Constructor with HostsPayload
     * @param name ScanTemplate
     * @param scheduleID ScanScheduleID
     * @param siloID SiloID
     * @param siteID SiteID
     * @param duration Scan Duration
     * @param targets Target hosts
     */
    public StartScanPayload(
            String name,
            ScanScheduleID scheduleID,
            SiloID siloID,
            SiteID siteID,
            long duration,
            ScanTargets targets)
    {
        // This constructor sets no resumable flag, so isResumable returns false.
        super(siloID, siteID);
        this.m_name = name;
        this.m_scheduleID = scheduleID.getScheduleID();
        if (duration > 0)
        {
            this.m_isTimeLimited = true;
            this.m_duration = duration;
        }
        else
        {
            this.m_isTimeLimited = false;
        }
        this.m_hostsPayload = new HostsPayload(targets);
    }

    /**
     * Return the isResumable.
     *
     * @return the isResumable
     */
    public boolean isResumable()
    {
        return m_isResumable;
    }

    /**
     * Return the isTimeLimited.
     * @return the isTimeLimited
     */
    @Override
    public boolean isTimeLimited()
    {
        return m_isTimeLimited;
    }

    /**
     * Return the duration.
     * @return the duration
     */
    public long getDuration()
    {
        // Call only when isTimeLimited() is true; otherwise m_duration is null and unboxing it
        // throws NullPointerException.
        return m_duration;
    }

    @Override
    public String getName(){
        return m_name;
    }

    public int getScheduleID()
    {
        return m_scheduleID;
    }

    @Deprecated
    public ScanTargets getHosts()
    {
        return m_hosts;
    }

    public HostsPayload getHostsPayload()
    {
        return m_hostsPayload;
    }

    @Override
    public String toString()
    {
        // Only the IDs are printed; name, duration and targets are left out.
        return "siloID: " + getSiloID() + ", siteID: " + getSiteID() + ", scheduleID: " + m_scheduleID;
    }
}
