package com.belbeno.document.asset;

import java.util.Objects;

/**
 * The summary of an asset: counts, risk, primary address and origin.
 */
public class Synopsis
{
    private Long m_criticalVulnerabilityCount;
    private Long m_moderateVulnerabilityCount;
    private Long m_severeVulnerabilityCount;
    private Long m_exploitCount;
    private Long m_malwareCount;
    private Double m_rawRiskScore;
    private Double m_riskScore;
    private Address m_primaryAddress;
    private String m_primaryHostname;
    private Boolean m_vulnerabilityAssessment;
    private Long m_lastAssessedForVulnerabilities;
    private Boolean m_policyAssessment;
    private Long m_eventTimestamp;
    private String m_origin;
    private String m_originId;
    private Long m_scanStartTime;
    private Long m_scanEndTime;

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

    public Long getExploitCount()
    {
        return m_exploitCount;
    }

    public void setExploitCount(Long exploitCount)
    {
        m_exploitCount = exploitCount;
    }

    public Synopsis withExploitCount(Long exploitCount)
    {
        m_exploitCount = exploitCount;
        return this;
    }

    public Long getMalwareCount()
    {
        return m_malwareCount;
    }

    public void setMalwareCount(Long malwareCount)
    {
        m_malwareCount = malwareCount;
    }

    public Synopsis withMalwareCount(Long malwareCount)
    {
        m_malwareCount = malwareCount;
        return this;
    }

    public Double getRawRiskScore()
    {
        return m_rawRiskScore;
    }

    public void setRawRiskScore(Double rawRiskScore)
    {
        m_rawRiskScore = rawRiskScore;
    }

    public Synopsis withRawRiskScore(Double rawRiskScore)
    {
        m_rawRiskScore = rawRiskScore;
        return this;
    }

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

    public Address getPrimaryAddress()
    {
        return m_primaryAddress;
    }

    public void setPrimaryAddress(Address primaryAddress)
    {
        m_primaryAddress = primaryAddress;
    }

    public Synopsis withPrimaryAddress(Address primaryAddress)
    {
        m_primaryAddress = primaryAddress;
        return this;
    }

    public String getPrimaryHostname()
    {
        return m_primaryHostname;
    }

    public void setPrimaryHostname(String primaryHostname)
    {
        m_primaryHostname = primaryHostname;
    }

    public Synopsis withPrimaryHostname(String primaryHostname)
    {
        m_primaryHostname = primaryHostname;
        return this;
    }

    public Boolean getVulnerabilityAssessment()
    {
        return m_vulnerabilityAssessment;
    }

    public void setVulnerabilityAssessment(Boolean vulnerabilityAssessment)
    {
        m_vulnerabilityAssessment = vulnerabilityAssessment;
    }

    public Synopsis withVulnerabilityAssessment(Boolean vulnerabilityAssessment)
    {
        m_vulnerabilityAssessment = vulnerabilityAssessment;
        return this;
    }

    public Long getLastAssessedForVulnerabilities()
    {
        return m_lastAssessedForVulnerabilities;
    }

    public void setLastAssessedForVulnerabilities(Long lastAssessedForVulnerabilities)
    {
        m_lastAssessedForVulnerabilities = lastAssessedForVulnerabilities;
    }

    public Synopsis withLastAssessedForVulnerabilities(Long lastAssessedForVulnerabilities)
    {
        m_lastAssessedForVulnerabilities = lastAssessedForVulnerabilities;
        return this;
    }

    public Boolean getPolicyAssessment()
    {
        return m_policyAssessment;
    }

    public void setPolicyAssessment(Boolean policyAssessment)
    {
        m_policyAssessment = policyAssessment;
    }

    public Synopsis withPolicyAssessment(Boolean policyAssessment)
    {
        m_policyAssessment = policyAssessment;
        return this;
    }

    public Long getEventTimestamp()
    {
        return m_eventTimestamp;
    }

    public void setEventTimestamp(Long eventTimestamp)
    {
        m_eventTimestamp = eventTimestamp;
    }

    public Synopsis withEventTimestamp(Long eventTimestamp)
    {
        m_eventTimestamp = eventTimestamp;
        return this;
    }

    public String getOrigin()
    {
        return m_origin;
    }

    public void setOrigin(String origin)
    {
        m_origin = origin;
    }

    public Synopsis withOrigin(String origin)
    {
        m_origin = origin;
        return this;
    }

    public String getOriginId()
    {
        return m_originId;
    }

    public void setOriginId(String originId)
    {
        m_originId = originId;
    }

    public Synopsis withOriginId(String originId)
    {
        m_originId = originId;
        return this;
    }

    public Long getScanStartTime()
    {
        return m_scanStartTime;
    }

    public void setScanStartTime(Long scanStartTime)
    {
        m_scanStartTime = scanStartTime;
    }

    public Synopsis withScanStartTime(Long scanStartTime)
    {
        m_scanStartTime = scanStartTime;
        return this;
    }

    public Long getScanEndTime()
    {
        return m_scanEndTime;
    }

    public void setScanEndTime(Long scanEndTime)
    {
        m_scanEndTime = scanEndTime;
    }

    public Synopsis withScanEndTime(Long scanEndTime)
    {
        m_scanEndTime = scanEndTime;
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
        return Objects.equals(m_criticalVulnerabilityCount, other.m_criticalVulnerabilityCount) && Objects.equals(m_moderateVulnerabilityCount, other.m_moderateVulnerabilityCount) && Objects.equals(m_severeVulnerabilityCount, other.m_severeVulnerabilityCount) && Objects.equals(m_exploitCount, other.m_exploitCount) && Objects.equals(m_malwareCount, other.m_malwareCount) && Objects.equals(m_rawRiskScore, other.m_rawRiskScore) && Objects.equals(m_riskScore, other.m_riskScore) && Objects.equals(m_primaryAddress, other.m_primaryAddress) && Objects.equals(m_primaryHostname, other.m_primaryHostname) && Objects.equals(m_vulnerabilityAssessment, other.m_vulnerabilityAssessment) && Objects.equals(m_lastAssessedForVulnerabilities, other.m_lastAssessedForVulnerabilities) && Objects.equals(m_policyAssessment, other.m_policyAssessment) && Objects.equals(m_eventTimestamp, other.m_eventTimestamp) && Objects.equals(m_origin, other.m_origin) && Objects.equals(m_originId, other.m_originId) && Objects.equals(m_scanStartTime, other.m_scanStartTime) && Objects.equals(m_scanEndTime, other.m_scanEndTime);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_criticalVulnerabilityCount, m_moderateVulnerabilityCount, m_severeVulnerabilityCount, m_exploitCount, m_malwareCount, m_rawRiskScore, m_riskScore, m_primaryAddress, m_primaryHostname, m_vulnerabilityAssessment, m_lastAssessedForVulnerabilities, m_policyAssessment, m_eventTimestamp, m_origin, m_originId, m_scanStartTime, m_scanEndTime);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "criticalVulnerabilityCount=" + m_criticalVulnerabilityCount + ", " + "moderateVulnerabilityCount=" + m_moderateVulnerabilityCount + ", " + "severeVulnerabilityCount=" + m_severeVulnerabilityCount + ", " + "exploitCount=" + m_exploitCount + ", " + "malwareCount=" + m_malwareCount + ", " + "rawRiskScore=" + m_rawRiskScore + ", " + "riskScore=" + m_riskScore + ", " + "primaryAddress=" + m_primaryAddress + ", " + "primaryHostname=" + m_primaryHostname + ", " + "vulnerabilityAssessment=" + m_vulnerabilityAssessment + ", " + "lastAssessedForVulnerabilities=" + m_lastAssessedForVulnerabilities + ", " + "policyAssessment=" + m_policyAssessment + ", " + "eventTimestamp=" + m_eventTimestamp + ", " + "origin=" + m_origin + ", " + "originId=" + m_originId + ", " + "scanStartTime=" + m_scanStartTime + ", " + "scanEndTime=" + m_scanEndTime + "]";
    }
}
