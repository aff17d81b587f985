/*
 * Holds one risk strategy usage record: the strategy, who last modified it, when as a long, and
 * the recalculation duration string.
 */
package com.belbeno.nexpose.admin;

/**
 * Contains risk strategy usage information such as risk strategy ID, the user who modified the risk strategy the last time,
 * the modification date and the recalculation duration.
 */
public class RiskStrategyUsage
{
    private String m_modifiedBy;
    private String m_riskStrategy;
    private long m_modifiedDate;
    private String m_recalculationDuration;

    /**
     * No checks run here, so a null strategy or user name, or a negative date, can be stored even
     * though the matching setters throw IllegalArgumentException for them.
     */
    public RiskStrategyUsage(String modifiedBy, String riskStrategy, long modifiedDate, String recalculationDuration)
    {
        m_modifiedBy = modifiedBy;
        m_riskStrategy = riskStrategy;
        m_modifiedDate = modifiedDate;
        m_recalculationDuration = recalculationDuration;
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

    public String getModifiedBy()
    {
        return m_modifiedBy;
    }

    public void setModifiedBy(String modifiedBy)
    {
        // An empty name passes; only null is refused.
        if (modifiedBy == null)
            throw new IllegalArgumentException("The user name must be specified");

        m_modifiedBy = modifiedBy;
    }

    public long getModifiedDate()
    {
        return m_modifiedDate;
    }

    public void setModifiedDate(long modifiedDate)
    {
        // Zero passes; only values below zero are refused.
        if (modifiedDate < 0)
            throw new IllegalArgumentException("Risk strategy modified date cannot be a negative number");
        m_modifiedDate = modifiedDate;
    }

    public String getRecalculationDuration()
    {
        return m_recalculationDuration;
    }

    public void setRecalculationDuration(String recalculationDuration)
    {
        // The duration is stored as given, null included, with no format check.
        m_recalculationDuration = recalculationDuration;
    }
}
