/*
 * Carries a scan blackout plan between JSON and code: whether it is enabled, when it starts, how
 * long it lasts, how it repeats and in which time zone. Snake_case keys map through JsonProperty,
 * while the next run time and blackout ID carry no such annotation. Every field is a wrapper or
 * object type, so null stands for a value that was absent.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.belbeno.nexpose.scheduler.ScanBlackoutID;

/**
 * V2 API scan blackout plan JSON object
 * 
 */
public class ScanBlackoutResource
{
    private Boolean m_enabled;

    private Long m_nextRunTime;

    private Long m_startDate;

    private Integer m_maxDuration;

    private RepeatBlackoutSettingsResource m_repeatBlackoutSettings;

    private String m_timezone;

    private ScanBlackoutID m_scanBlackoutID;

    /**
     * This Boolean wrapper getter is named is..., and the explicit JsonProperty is what binds it
     * to enabled. Both this method and getEnabled read the same field, and both return null when
     * enabled was never set.
     */
    @JsonProperty ("enabled")
    public Boolean isEnabled()
    {
        return m_enabled;
    }

    @JsonProperty ("enabled")
    public void setEnabled(Boolean enabled)
    {
        m_enabled = enabled;
    }

    public Boolean getEnabled()
    {
        return m_enabled;
    }

    @JsonProperty ("start_date")
    public Long getStartDate()
    {
        return m_startDate;
    }

    @JsonProperty ("start_date")
    public void setStartDate(Long startDate)
    {
        m_startDate = startDate;
    }

    /**
     * Exposed as blackout_duration even though the field is named maxDuration.
     */
    @JsonProperty ("blackout_duration")
    public Integer getDuration()
    {
        return m_maxDuration;
    }

    @JsonProperty ("blackout_duration")
    public void setDuration(Integer maxDuration)
    {
        m_maxDuration = maxDuration;
    }

    @JsonProperty ("repeat_blackout")
    public RepeatBlackoutSettingsResource getRepeatBlackoutSettings()
    {
        return m_repeatBlackoutSettings;
    }

    @JsonProperty ("repeat_blackout")
    public void setRepeatBlackoutSettings(RepeatBlackoutSettingsResource repeatBlackoutSettings)
    {
        m_repeatBlackoutSettings = repeatBlackoutSettings;
    }

    @JsonProperty ("timezone")
    public String getTimezone()
    {
        return m_timezone;
    }

    @JsonProperty ("timezone")
    public void setTimezone(String timezone)
    {
        m_timezone = timezone;
    }

    public Long getNextRunTime()
    {
        return m_nextRunTime;
    }

    public void setNextRunTime(Long nextRunTime)
    {
        m_nextRunTime = nextRunTime;
    }

    public ScanBlackoutID getScanBlackoutID()
    {
        return m_scanBlackoutID;
    }

    public void setScanBlackoutID(ScanBlackoutID scanBlackoutID)
    {
        m_scanBlackoutID = scanBlackoutID;
    }

    /**
     * Lists only enabled, start date, duration and repeat settings, so time zone, next run time
     * and blackout ID do not appear in the output.
     */
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("enabled", m_enabled)
                .add("startDate", m_startDate)
                .add("m_maxDuration", m_maxDuration)
                .add("m_repeatBlackoutSettings", m_repeatBlackoutSettings)
                .toString();
    }
}
