/*
 * Holds one risk score recalculation record: the risk strategy, start and end times as longs, and
 * a status string, with plain getters and setters.
 */
package com.belbeno.nexpose.admin;

/**
 * Contains risk score recalculation information such as risk strategy ID, start and end time of the recalculation and the status.
 *
 */
public class RiskScoreCalculation
{
    private String m_riskStrategy;
    private long m_startDate;
    private long m_endDate;
    private String m_status;

    /**
     * The constructor stores its arguments unchecked, so it accepts a null strategy or negative
     * times that the setters below reject with IllegalArgumentException.
     */
    public RiskScoreCalculation(String riskStrategy, long recalculationStart, long recalculationEnd, String status)
    {
        m_riskStrategy = riskStrategy;
        m_startDate = recalculationStart;
        m_endDate = recalculationEnd;
        m_status = status;
    }

    public String getRiskStrategy()
    {
        return m_riskStrategy;
    }

    public void setRiskStrategy(String riskStrategy)
    {
        if (riskStrategy == null)
            throw new IllegalArgumentException("The risk strategy must be specified");
        m_riskStrategy = riskStrategy;
    }

    public long getStartDate()
    {
        return m_startDate;
    }

    public void setStartDate(long recalculationStart)
    {
        // Zero is accepted and only negative values are refused; the end setter applies the same
        // rule and never compares end to start.
        if (recalculationStart < 0)
            throw new IllegalArgumentException("Risk score recalculation start date cannot be a negative number");
        m_startDate = recalculationStart;
    }

    public long getEndDate()
    {
        return m_endDate;
    }

    public void setEndDate(long recalculationEnd)
    {
        if (recalculationEnd < 0)
            throw new IllegalArgumentException("Risk score recalculation end date cannot be a negative number");
        m_endDate = recalculationEnd;
    }

    public String getStatus()
    {
        return m_status;
    }

    public void setStatus(String status)
    {
        // Unlike the other setters, any status, null included, is accepted.
        m_status = status;
    }
}
