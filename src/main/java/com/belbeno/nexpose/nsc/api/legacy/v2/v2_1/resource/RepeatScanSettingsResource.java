package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * V2 API repeat scan settings JSON object
 */
public class RepeatScanSettingsResource
{
    /**
     * Lower and upper limits for the interval. setInterval stores any int as given, so any range
     * check has to happen before it is called.
     */
    public static final int MIN_INTERVAL = 1;
    
    public static final int MAX_INTERVAL = 999;
    
    /**
     * The two values used for on_repeat. The setter stores any string without checking it against
     * these.
     */
    public static final String RESTART_SCAN = "restart-scan";
    
    public static final String RESUME_SCAN = "resume-scan";
    
    /**
     * Interval and type have no annotation, so Jackson uses the bean names "interval" and "type".
     */
    private int m_interval;

    private String m_type;

    /**
     * Defaults to restart-scan when on_repeat is absent from the incoming JSON.
     */
    private String m_repeatBehavior = RESTART_SCAN;

    private boolean m_extended;

    /**
     * Boxed so an omitted hour or minute stays null rather than becoming 0.
     */
    private Integer m_hour;

    private Integer m_minute;

    private String m_date;

    private String m_day;

    private String m_occurrence;

    private String m_startMonth;
    
    /**
     * Gets the interval for repeating the scan.
     * 
     * @return <code>int</code> value for the interval.
     */
    public int getInterval()
    {
        return m_interval;
    }

    /**
     * Sets the interval for repeating the scan.
     * 
     * @param  interval the <code>int</code> interval value
     */
    public void setInterval(int interval)
    {
        m_interval = interval;
    }
    
    /**
     * Gets the type of interval to use.
     * 
     * @return <code>String</code> value for the type.
     */
    public String getType()
    {
        return m_type;
    }

    /**
     * Sets the type of interval to use.
     * 
     * @param  type the <code>String</code> value with desired interval type
     */
    public void setType(String type)
    {
        m_type = type;
    }
    
    /**
     * Gets a <code>String</code> reflecting the behavior after repeating a scan.
     * 
     * @return <code>String</code> value with either <code>restart-scan</code> or
     *         <code>resume-scan</code> values.
     */
    @JsonProperty ("on_repeat")
    public String getRepeatBehavior()
    {
        return m_repeatBehavior;
    }

    /**
     * Sets a <code>String</code> reflecting the behavior after repeating a scan.
     * 
     * @param  repeatBehavior <code>String</code> with either <code>restart-scan</code>
     *         or <code>resume-scan</code> value.
     */
    @JsonProperty ("on_repeat")
    public void setRepeatBehavior(String repeatBehavior)
    {
        m_repeatBehavior = repeatBehavior;
    }

    /**
     * Indicates if any extended repeating settings other than regular interval repeating
     * are set.
     * 
     * @return <code>true</code> when extended settings are used, <code>false</code> otherwise.
     */
    @JsonIgnore
    public boolean isExtended()
    {
        return m_extended;
    }
    
    /**
     * Sets if extended repeating settings are being used.
     * 
     * @param extended <code>boolean</code> which is <code>true</code> if any extended repeat
     *        settings like occurrence or day are used.
     */
    @JsonProperty ("is_extended")
    public void setExtended(boolean extended)
    {
        m_extended = extended;
    }
    
    @JsonIgnore
    public Integer getHour()
    {
        return m_hour;
    }
    
    @JsonProperty ("hour")
    public void setHour(Integer hour)
    {
        m_hour = hour;
    }
    
    @JsonIgnore
    public Integer getMinute()
    {
        return m_minute;
    }

    @JsonProperty ("minute")
    public void setMinute(Integer minute)
    {
        m_minute = minute;
    }
    
    @JsonIgnore
    public String getDate()
    {
        return m_date;
    }

    @JsonProperty ("date")
    public void setDate(String date)
    {
        m_date = date;
    }
    
    @JsonIgnore
    public String getDay()
    {
        return m_day;
    }

    @JsonProperty ("day")
    public void setDay(String day)
    {
        m_day = day;
    }
    
    @JsonIgnore
    public String getOccurrence()
    {
        return m_occurrence;
    }

    @JsonProperty ("occurrence")
    public void setOccurrence(String occurrence)
    {
        m_occurrence = occurrence;
    }
    
    @JsonIgnore
    public String getStartMonth()
    {
        return m_startMonth;
    }

    @JsonProperty ("start_month")
    public void setStartMonth(String startMonth)
    {
        m_startMonth = startMonth;
    }
    
    @Override
    public String toString()
    {
        // The type field is labelled "unit" here, not "type".
        return MoreObjects.toStringHelper(this)
                .add("interval", m_interval)
                .add("unit", m_type)
                .add("repeatBehavior", m_repeatBehavior)
                .add("extended", m_extended)
                .add("hour", m_hour)
                .add("minute", m_minute)
                .add("date", m_date)
                .add("day", m_day)
                .add("occurrence", m_occurrence)
                .add("startMonth", m_startMonth)
                .toString();
    }
}
