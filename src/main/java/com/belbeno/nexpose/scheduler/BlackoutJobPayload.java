/*
 * Carries the silo, site, blackout duration and timezone for a blackout job. A copy can also carry
 * the Quartz key of the related start job.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;

import java.io.Serializable;

import org.quartz.JobKey;

public class BlackoutJobPayload extends ScanJobPayload implements Serializable {

    /**
     * The silo and site are kept as a plain string and integer. The getters build a new SiloID and
     * SiteID on each call, so each call returns a different instance.
     */
    private String m_siloID;
    private Integer m_siteID;
    private Long m_duration;
    private String m_timezoneID;
    private JobKey m_startJobKey;

    /**
     * Defaults to 2000 and is changed only through the setter. The copy constructor does not copy
     * it, so a copy starts again at 2000.
     */
    private long m_pauseFollowingResume = 2000;

    private static final long serialVersionUID = -7415288680138171831L;

    public BlackoutJobPayload(SiloID siloID, SiteID siteID, long duration, String timezoneID) {
        super(siloID, siteID);

        m_siloID = siloID.getID();
        m_siteID = siteID.getID();
        m_timezoneID = timezoneID;
        m_duration = duration;
    }

    /**
     * Copies the silo, site, timezone and duration from another payload and attaches the given
     * start job key.
     */
    public BlackoutJobPayload(BlackoutJobPayload blackoutJobPayload, JobKey startJobKey) {
        super(blackoutJobPayload.getSiloID(), blackoutJobPayload.getSiteID());

        m_siloID = blackoutJobPayload.getSiloID().getID();
        m_siteID = blackoutJobPayload.getSiteID().getID();
        m_timezoneID = blackoutJobPayload.getTimezoneID();
        m_duration = blackoutJobPayload.getDuration();

        m_startJobKey = startJobKey;
    }

    public SiloID getSiloID() {
        return new SiloID(m_siloID);
    }

    public SiteID getSiteID() {
        return new SiteID(m_siteID);
    }

    public long getDuration() {
        return m_duration;
    }

    public String getTimezoneID() {
        return m_timezoneID;
    }

    public JobKey getStartJobKey() {
        return m_startJobKey;
    }

    public long getPauseFollowingResume() {
        return m_pauseFollowingResume;
    }

    public void setPauseFollowingResume(long pauseFollowingResume) {
        m_pauseFollowingResume = pauseFollowingResume;
    }
}
