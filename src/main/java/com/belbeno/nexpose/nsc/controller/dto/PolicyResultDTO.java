package com.belbeno.nexpose.nsc.controller.dto;

/**
 * The result of a policy: its icon and tooltip, its compliance and the compliance tooltip, and the counts of its rules by result.
 */
public class PolicyResultDTO
{
    private final String m_resultIcon;
    private final String m_resultTooltip;
    private final String m_compliance;
    private final String m_complianceTooltip;
    private final int m_rulesCount;
    private final String m_passedRulesCount;
    private final String m_failedRulesCount;
    private final String m_notApplicableRulesCount;

    public PolicyResultDTO(String resultIcon, String resultTooltip, String compliance, String complianceTooltip, int rulesCount, String passedRulesCount, String failedRulesCount, String notApplicableRulesCount)
    {
        m_resultIcon = resultIcon;
        m_resultTooltip = resultTooltip;
        m_compliance = compliance;
        m_complianceTooltip = complianceTooltip;
        m_rulesCount = rulesCount;
        m_passedRulesCount = passedRulesCount;
        m_failedRulesCount = failedRulesCount;
        m_notApplicableRulesCount = notApplicableRulesCount;
    }

    public String getResultIcon()
    {
        return m_resultIcon;
    }

    public String getResultTooltip()
    {
        return m_resultTooltip;
    }

    public String getCompliance()
    {
        return m_compliance;
    }

    public String getComplianceTooltip()
    {
        return m_complianceTooltip;
    }

    public int getRulesCount()
    {
        return m_rulesCount;
    }

    public String getPassedRulesCount()
    {
        return m_passedRulesCount;
    }

    public String getFailedRulesCount()
    {
        return m_failedRulesCount;
    }

    public String getNotApplicableRulesCount()
    {
        return m_notApplicableRulesCount;
    }
}
