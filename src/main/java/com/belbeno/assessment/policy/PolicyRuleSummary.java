package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.PolicyRuleID;

/**
 * How many assets comply with a policy rule, and how many do not.
 */
public class PolicyRuleSummary {

    private final PolicyRuleID m_policyRuleID;
    private String m_policyRuleTitle;
    private String m_description;
    private int m_compliantAssets;
    private int m_nonCompliantAssets;

    public PolicyRuleSummary(PolicyRuleID policyRuleID) {
        m_policyRuleID = policyRuleID;
    }

    public PolicyRuleID getPolicyRuleID() {
        return m_policyRuleID;
    }

    public String getPolicyRuleTitle() {
        return m_policyRuleTitle;
    }

    public void setPolicyRuleTitle(String policyRuleTitle) {
        m_policyRuleTitle = policyRuleTitle;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public int getCompliantAssets() {
        return m_compliantAssets;
    }

    public void setCompliantAssets(int compliantAssets) {
        m_compliantAssets = compliantAssets;
    }

    public int getNonCompliantAssets() {
        return m_nonCompliantAssets;
    }

    public void setNonCompliantAssets(int nonCompliantAssets) {
        m_nonCompliantAssets = nonCompliantAssets;
    }
}
