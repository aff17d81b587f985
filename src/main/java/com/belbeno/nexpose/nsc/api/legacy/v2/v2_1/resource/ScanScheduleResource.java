/*
 * Maps a V2 scan schedule between JSON and Java: the enabled flag, start and expiry dates, time
 * zone, scan template, maximum duration, repeat settings and next run time. It also carries a
 * second start date and time zone, keyed console_start_date and console_time_zone. Each Date
 * passes through CustomJSONDateSerializer on output and CustomJSONDateDeserializer on input, so
 * its wire format is whatever those classes define. Repeat settings nest a
 * RepeatScanSettingsResource under repeat_scan, and wrapper and object fields stay null when their
 * keys are absent.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.MoreObjects;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;
import com.belbeno.nexpose.nsc.json.date.CustomJSONDateDeserializer;
import com.belbeno.nexpose.nsc.json.date.CustomJSONDateSerializer;

import java.util.Date;

/**
 * V2 API scan schedule JSON object
 * 
 *
 */
public class ScanScheduleResource extends Resource
{
    /**
     * Primitive, so a schedule is disabled when enabled is absent from the input.
     */
    private boolean m_enabled;

    private Date m_startDate;

    private String m_timeZone;

    private Date m_notValidAfterDate;

    private String m_scanTemplateID;

    private Integer m_maxScanDuration;

    private RepeatScanSettingsResource m_repeatScanSettings;
    
    /**
     * Kept as a String here, unlike the Long next run time in the blackout resource.
     */
    private String m_nextRunTime;
    
    private Date m_consoleStartDate;

    private String m_consoleTimeZone;

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean enabled)
    {
        m_enabled = enabled;
    }

    /**
     * The serializer sits on the getter and the deserializer on the setter, because each direction
     * needs its own annotation. Dropping one falls back to Jackson's default Date handling for
     * that direction.
     */
    @JsonProperty ("start_date")
    @JsonSerialize(using = CustomJSONDateSerializer.class)
    public Date getStartDate()
    {
        return m_startDate;
    }

    @JsonProperty ("start_date")
    @JsonDeserialize(using = CustomJSONDateDeserializer.class)
    public void setStartDate(Date startDate)
    {
        m_startDate = startDate;
    }

    @JsonProperty ("time_zone")
    public String getTimeZone()
    {
        return m_timeZone;
    }

    @JsonProperty ("time_zone")
    public void setTimeZone(String timeZone)
    {
        m_timeZone = timeZone;
    }

    @JsonProperty ("not_valid_after_date")
    @JsonSerialize(using = CustomJSONDateSerializer.class)
    public Date getNotValidAfterDate()
    {
        return m_notValidAfterDate;
    }

    @JsonProperty ("not_valid_after_date")
    @JsonDeserialize(using = CustomJSONDateDeserializer.class)
    public void setNotValidAfterDate(Date notValidAfterDate)
    {
        m_notValidAfterDate = notValidAfterDate;
    }

    @JsonProperty ("scan_template_id")
    public String getScanTemplateID()
    {
        return m_scanTemplateID;
    }

    @JsonProperty ("scan_template_id")
    public void setScanTemplateID(String scanTemplateID)
    {
        m_scanTemplateID = scanTemplateID;
    }

    /**
     * An Integer, so an absent maximum_scan_duration leaves null rather than 0.
     */
    @JsonProperty ("maximum_scan_duration")
    public Integer getMaxScanDuration()
    {
        return m_maxScanDuration;
    }

    @JsonProperty ("maximum_scan_duration")
    public void setMaxScanDuration(Integer maxScanDuration)
    {
        m_maxScanDuration = maxScanDuration;
    }

    /**
     * A nested object, so its own JsonProperty names, such as on_repeat and start_month, apply
     * inside repeat_scan.
     */
    @JsonProperty ("repeat_scan")
    public RepeatScanSettingsResource getRepeatScanSettings()
    {
        return m_repeatScanSettings;
    }

    @JsonProperty ("repeat_scan")
    public void setRepeatScanSettings(RepeatScanSettingsResource repeatScanSettings)
    {
        m_repeatScanSettings = repeatScanSettings;
    }
    
    @JsonProperty ("console_start_date")
    @JsonSerialize(using = CustomJSONDateSerializer.class)
    public Date getConsoleStartDate()
    {
        return m_consoleStartDate;
    }

    @JsonProperty ("console_start_date")
    @JsonDeserialize(using = CustomJSONDateDeserializer.class)
    public void setConsoleStartDate(Date consoleStartDate)
    {
        m_consoleStartDate = consoleStartDate;
    }

    @JsonProperty ("console_time_zone")
    public String getConsoleTimezone()
    {
        return m_consoleTimeZone;
    }

    @JsonProperty ("console_time_zone")
    public void setConsoleTimezone(String consoleTimeZone)
    {
        m_consoleTimeZone = consoleTimeZone;
    }

    @JsonProperty ("next_run_time")
    public String getNextRunTime()
    {
        return m_nextRunTime;
    }

    /**
     * With JsonIgnore on the setter and JsonProperty on the getter, Jackson writes next_run_time
     * in output but ignores it in incoming JSON.
     */
    @JsonIgnore
    @JsonProperty ("next_run_time")
    public void setNextRunTime(String nextRunTime)
    {
        m_nextRunTime = nextRunTime;
    }

    /**
     * Nested repeat settings print through RepeatScanSettingsResource.toString, which lists its
     * own fields and shows the type under the label unit.
     */
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("enabled", m_enabled)
                .add("startDate", m_startDate)
                .add("timeZone", m_timeZone)
                .add("notValidAfterDate", m_notValidAfterDate)
                .add("scanTemplateID", m_scanTemplateID)
                .add("maxScanDuration", m_maxScanDuration)
                .add("repeatScanSettings", m_repeatScanSettings)
                .add("nextRuntime", m_nextRunTime)
                .add("consoleTimezone", m_consoleTimeZone)
                .add("consoleStartDate", m_consoleStartDate)
                .toString();
    }
}
