package com.belbeno.document.site;

import java.util.Objects;

/**
 * The summary of a site: risk and counts.
 */
public class Synopsis
{
    private Double m_riskScore;
    private Long m_riskScoreTimestamp;
    private Long m_moderateVulnerabilityCount;
    private Long m_criticalVulnerabilityCount;
    private Long m_severeVulnerabilityCount;

    public Double getRiskScore()
    {
        return m_riskScore;
    }

    public void setRiskScore(Double riskScore)
    {
        m_riskScore = riskScore;
    }

    public Synopsis withRiskScore(Double riskScore)
    {
        m_riskScore = riskScore;
        return this;
    }

    public Long getRiskScoreTimestamp()
    {
        return m_riskScoreTimestamp;
    }

    public void setRiskScoreTimestamp(Long riskScoreTimestamp)
    {
        m_riskScoreTimestamp = riskScoreTimestamp;
    }

    public Synopsis withRiskScoreTimestamp(Long riskScoreTimestamp)
    {
        m_riskScoreTimestamp = riskScoreTimestamp;
        return this;
    }

    public Long getModerateVulnerabilityCount()
    {
        return m_moderateVulnerabilityCount;
    }

    public void setModerateVulnerabilityCount(Long moderateVulnerabilityCount)
    {
        m_moderateVulnerabilityCount = moderateVulnerabilityCount;
    }

    public Synopsis withModerateVulnerabilityCount(Long moderateVulnerabilityCount)
    {
        m_moderateVulnerabilityCount = moderateVulnerabilityCount;
        return this;
    }

    public Long getCriticalVulnerabilityCount()
    {
        return m_criticalVulnerabilityCount;
    }

    public void setCriticalVulnerabilityCount(Long criticalVulnerabilityCount)
    {
        m_criticalVulnerabilityCount = criticalVulnerabilityCount;
    }

    public Synopsis withCriticalVulnerabilityCount(Long criticalVulnerabilityCount)
    {
        m_criticalVulnerabilityCount = criticalVulnerabilityCount;
        return this;
    }

    public Long getSevereVulnerabilityCount()
    {
        return m_severeVulnerabilityCount;
    }

    public void setSevereVulnerabilityCount(Long severeVulnerabilityCount)
    {
        m_severeVulnerabilityCount = severeVulnerabilityCount;
    }

    public Synopsis withSevereVulnerabilityCount(Long severeVulnerabilityCount)
    {
        m_severeVulnerabilityCount = severeVulnerabilityCount;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        Synopsis other = (Synopsis)object;
        return Objects.equals(m_riskScore, other.m_riskScore) && Objects.equals(m_riskScoreTimestamp, other.m_riskScoreTimestamp) && Objects.equals(m_moderateVulnerabilityCount, other.m_moderateVulnerabilityCount) && Objects.equals(m_criticalVulnerabilityCount, other.m_criticalVulnerabilityCount) && Objects.equals(m_severeVulnerabilityCount, other.m_severeVulnerabilityCount);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_riskScore, m_riskScoreTimestamp, m_moderateVulnerabilityCount, m_criticalVulnerabilityCount, m_severeVulnerabilityCount);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "riskScore=" + m_riskScore + ", " + "riskScoreTimestamp=" + m_riskScoreTimestamp + ", " + "moderateVulnerabilityCount=" + m_moderateVulnerabilityCount + ", " + "criticalVulnerabilityCount=" + m_criticalVulnerabilityCount + ", " + "severeVulnerabilityCount=" + m_severeVulnerabilityCount + "]";
    }
}
