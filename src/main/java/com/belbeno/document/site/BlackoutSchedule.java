package com.belbeno.document.site;

import java.util.Objects;

/**
 * A schedule of blackouts, when no scan runs.
 */
public class BlackoutSchedule
{
    private Boolean m_enabled;
    private Long m_startDateTimestamp;
    private String m_timeZone;
    private Long m_frequency;
    private String m_scheduleType;
    private Long m_duration;

    public Boolean getEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(Boolean enabled)
    {
        m_enabled = enabled;
    }

    public BlackoutSchedule withEnabled(Boolean enabled)
    {
        m_enabled = enabled;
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

    public BlackoutSchedule withStartDateTimestamp(Long startDateTimestamp)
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

    public BlackoutSchedule withTimeZone(String timeZone)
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

    public BlackoutSchedule withFrequency(Long frequency)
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

    public BlackoutSchedule withScheduleType(String scheduleType)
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

    public BlackoutSchedule withDuration(Long duration)
    {
        m_duration = duration;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        BlackoutSchedule other = (BlackoutSchedule)object;
        return Objects.equals(m_enabled, other.m_enabled) && Objects.equals(m_startDateTimestamp, other.m_startDateTimestamp) && Objects.equals(m_timeZone, other.m_timeZone) && Objects.equals(m_frequency, other.m_frequency) && Objects.equals(m_scheduleType, other.m_scheduleType) && Objects.equals(m_duration, other.m_duration);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_enabled, m_startDateTimestamp, m_timeZone, m_frequency, m_scheduleType, m_duration);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "enabled=" + m_enabled + ", " + "startDateTimestamp=" + m_startDateTimestamp + ", " + "timeZone=" + m_timeZone + ", " + "frequency=" + m_frequency + ", " + "scheduleType=" + m_scheduleType + ", " + "duration=" + m_duration + "]";
    }
}
