package com.belbeno.document.site;

import java.util.Objects;

/**
 * A schedule of scans.
 */
public class ScanSchedule
{
    private Boolean m_enabled;
    private Boolean m_forced;
    private Long m_startDateTimestamp;
    private String m_timeZone;
    private Long m_frequency;
    private String m_scheduleType;
    private Long m_duration;
    private Boolean m_continueScan;
    private String m_scanTemplate;

    public Boolean getEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(Boolean enabled)
    {
        m_enabled = enabled;
    }

    public ScanSchedule withEnabled(Boolean enabled)
    {
        m_enabled = enabled;
        return this;
    }

    public Boolean getForced()
    {
        return m_forced;
    }

    public void setForced(Boolean forced)
    {
        m_forced = forced;
    }

    public ScanSchedule withForced(Boolean forced)
    {
        m_forced = forced;
        return this;
    }

    public Long getStartDateTimestamp()
    {
        return m_startDateTimestamp;
    }

    public void setStartDateTimestamp(Long startDateTimestamp)
    {
        m_startDateTimestamp = startDateTimestamp;
    }

    public ScanSchedule withStartDateTimestamp(Long startDateTimestamp)
    {
        m_startDateTimestamp = startDateTimestamp;
        return this;
    }

    public String getTimeZone()
    {
        return m_timeZone;
    }

    public void setTimeZone(String timeZone)
    {
        m_timeZone = timeZone;
    }

    public ScanSchedule withTimeZone(String timeZone)
    {
        m_timeZone = timeZone;
        return this;
    }

    public Long getFrequency()
    {
        return m_frequency;
    }

    public void setFrequency(Long frequency)
    {
        m_frequency = frequency;
    }

    public ScanSchedule withFrequency(Long frequency)
    {
        m_frequency = frequency;
        return this;
    }

    public String getScheduleType()
    {
        return m_scheduleType;
    }

    public void setScheduleType(String scheduleType)
    {
        m_scheduleType = scheduleType;
    }

    public ScanSchedule withScheduleType(String scheduleType)
    {
        m_scheduleType = scheduleType;
        return this;
    }

    public Long getDuration()
    {
        return m_duration;
    }

    public void setDuration(Long duration)
    {
        m_duration = duration;
    }

    public ScanSchedule withDuration(Long duration)
    {
        m_duration = duration;
        return this;
    }

    public Boolean getContinueScan()
    {
        return m_continueScan;
    }

    public void setContinueScan(Boolean continueScan)
    {
        m_continueScan = continueScan;
    }

    public ScanSchedule withContinueScan(Boolean continueScan)
    {
        m_continueScan = continueScan;
        return this;
    }

    public String getScanTemplate()
    {
        return m_scanTemplate;
    }

    public void setScanTemplate(String scanTemplate)
    {
        m_scanTemplate = scanTemplate;
    }

    public ScanSchedule withScanTemplate(String scanTemplate)
    {
        m_scanTemplate = scanTemplate;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        ScanSchedule other = (ScanSchedule)object;
        return Objects.equals(m_enabled, other.m_enabled) && Objects.equals(m_forced, other.m_forced) && Objects.equals(m_startDateTimestamp, other.m_startDateTimestamp) && Objects.equals(m_timeZone, other.m_timeZone) && Objects.equals(m_frequency, other.m_frequency) && Objects.equals(m_scheduleType, other.m_scheduleType) && Objects.equals(m_duration, other.m_duration) && Objects.equals(m_continueScan, other.m_continueScan) && Objects.equals(m_scanTemplate, other.m_scanTemplate);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_enabled, m_forced, m_startDateTimestamp, m_timeZone, m_frequency, m_scheduleType, m_duration, m_continueScan, m_scanTemplate);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "enabled=" + m_enabled + ", " + "forced=" + m_forced + ", " + "startDateTimestamp=" + m_startDateTimestamp + ", " + "timeZone=" + m_timeZone + ", " + "frequency=" + m_frequency + ", " + "scheduleType=" + m_scheduleType + ", " + "duration=" + m_duration + ", " + "continueScan=" + m_continueScan + ", " + "scanTemplate=" + m_scanTemplate + "]";
    }
}
