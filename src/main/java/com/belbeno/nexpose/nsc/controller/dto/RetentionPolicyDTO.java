/*
 * Carries the report, scan and asset retention settings between the controller and its callers.
 * Each setting is stored as an interval key (years, months or days) plus a count. The pair setters
 * copy an interval/count pair into one setting and ignore null. The static policyToPeriod and
 * periodToPolicy convert between this form and a Joda-Time Period. The map of supported intervals
 * is set separately and must not be null.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.lang.Pair;

import java.util.Map;
import java.util.Objects;

import org.joda.time.Period;

/**
 * Retention policy data transfer object.
 */
public class RetentionPolicyDTO
{
    /**
     * Null until setSupportedRetentionIntervals is called; the getter then returns the same map
     * object the caller passed in.
     */
    private Map<String, String> m_supportedRetentionIntervals;
    /**
     * These are the only interval keys that policyToPeriod accepts and periodToPolicy produces.
     */
    public static final String YEARS_INTERVAL_KEY = "years";
    public static final String MONTHS_INTERVAL_KEY = "months";
    public static final String DAYS_INTERVAL_KEY = "days";

    /**
     * Interval and value fields come in pairs, one pair per setting; either may be null while that
     * setting is unset.
     */
    private String m_reportRetentionPeriodInterval;
    private Integer m_reportRetentionPeriodValue;
    private String m_scanRetentionPeriodInterval;
    private Integer m_scanRetentionPeriodValue;
    private String m_assetRetentionPeriodInterval;
    private Integer m_assetRetentionPeriodValue;
    
    public Map<String, String> getSupportedRetentionIntervals()
    {
        return m_supportedRetentionIntervals;
    }

    public void setSupportedRetentionIntervals(Map<String, String> supportedRetentionIntervals)
    {
        m_supportedRetentionIntervals = Objects.requireNonNull(supportedRetentionIntervals, "The retention intervals must not be null");
    }
    
    public String getScanRetentionPeriodInterval()
    {
        return m_scanRetentionPeriodInterval;
    }

    public void setScanRetentionPeriodInterval(String scanRetentionPeriodInterval)
    {
        m_scanRetentionPeriodInterval = scanRetentionPeriodInterval;
    }

    public Integer getScanRetentionPeriodValue()
    {
        return m_scanRetentionPeriodValue;
    }

    public void setScanRetentionPeriodValue(Integer scanRetentionPeriodValue)
    {
        m_scanRetentionPeriodValue = scanRetentionPeriodValue;
    }


    public String getReportRetentionPeriodInterval()
    {
        return m_reportRetentionPeriodInterval;
    }

    public void setReportRetentionPeriodInterval(String reportRetentionPeriodInterval)
    {
        m_reportRetentionPeriodInterval = reportRetentionPeriodInterval;
    }

    public Integer getReportRetentionPeriodValue()
    {
        return m_reportRetentionPeriodValue;
    }

    public void setReportRetentionPeriodValue(Integer reportRetentionPeriodValue)
    {
        m_reportRetentionPeriodValue = reportRetentionPeriodValue;
    }
    
    public String  getAssetRetentionPeriodInterval()
    {
        return m_assetRetentionPeriodInterval;
    }

    public void setAssetRetentionPeriodInterval(String assetRetentionPeriodInterval)
    {
        m_assetRetentionPeriodInterval = assetRetentionPeriodInterval;
    }

    public Integer getAssetRetentionPeriodValue()
    {
        return m_assetRetentionPeriodValue;
    }

    public void setAssetRetentionPeriodValue(Integer assetRetentionPeriodValue)
    {
        m_assetRetentionPeriodValue = assetRetentionPeriodValue;
    }

    /**
     * A null pair leaves the current report setting unchanged; the pair's first element is the
     * interval key and its second is the count.
     */
    public void setReportRetentionPeriod(Pair<String, Integer> retentionPeriod)
    {
        if(retentionPeriod != null)
        {
            m_reportRetentionPeriodInterval = retentionPeriod.getA();
            m_reportRetentionPeriodValue = retentionPeriod.getB();
        }
    }

    /**
     * Same rule as the report setter: a null pair keeps the current scan interval and count.
     */
    public void setScanRetentionPeriod(Pair<String, Integer> retentionPeriod)
    {
        if(retentionPeriod != null)
        {
            m_scanRetentionPeriodInterval = retentionPeriod.getA();
            m_scanRetentionPeriodValue = retentionPeriod.getB();
        }
    }
    
    public void setAssetRetentionPeriod(Pair<String, Integer> retentionPeriod)
    {
        if(retentionPeriod != null)
        {
            m_assetRetentionPeriodInterval = retentionPeriod.getA();
            m_assetRetentionPeriodValue = retentionPeriod.getB();
        }       
    }
    
    /**
     * Returns null when either argument is null or the interval is not one of the three keys. A
     * count of zero or less throws IllegalArgumentException, even with an unknown interval,
     * because that check runs before the switch. For example, months and 6 give a six-month
     * Period.
     */
    public static Period policyToPeriod(String interval, Integer value)
    {
        Period result = null;
        if(interval != null && value != null)
        {
            if (value <= 0)
            {
                throw new IllegalArgumentException("The retention value must be greater than 0");
            }
            switch (interval)
            {
                case YEARS_INTERVAL_KEY:
                    result = Period.years(value);
                    break;
                case MONTHS_INTERVAL_KEY:
                    result = Period.months(value);
                    break;
                case DAYS_INTERVAL_KEY:
                    result = Period.days(value);
                    break;
                default:
                break;
            }
        }
        return result;
    }
    // Only years, months and days are mapped; any other period yields null.
    public static Pair<String, Integer> periodToPolicy(Period period)
    {
        // Checks years, then months, then days, and keeps only the first positive field. A period
        // of 1 year and 6 months becomes (years, 1), so the months are dropped; a null period or
        // one with no positive field yields null.
        Pair<String, Integer> result = null;
        if(period != null)
        {
            if(period.getYears() > 0)
            {
                result = new Pair<>(YEARS_INTERVAL_KEY, period.getYears());
            }
            else if(period.getMonths() > 0)
            {
                result = new Pair<>(MONTHS_INTERVAL_KEY, period.getMonths());
            }
            else if(period.getDays() > 0)
            {
                result = new Pair<>(DAYS_INTERVAL_KEY, period.getDays());
            }
        }
        return result;
    }
}
