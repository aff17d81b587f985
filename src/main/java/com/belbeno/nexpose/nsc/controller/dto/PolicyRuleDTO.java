/*
 * Holds one policy rule's result as a mutable row. The constructor fills all eight fields, and
 * each setter replaces one of them. Only four getters carry a CSV column mapping: Id (order 1),
 * Name (2), Result (3) and Active Overrides (4). Description, compliance test result, icon tooltip
 * and device name have no mapping and are reached only through their plain getters.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.csv.CSVColumnMapping;

public class PolicyRuleDTO {
    private String m_policyRuleName;
    private String m_policyRuleDescription;
    private String m_complianceTestResult;
    private String m_complianceResultIconTooltip;
    private String m_currentResultType;
    private boolean m_pastOverride;
    private String m_policyRuleID;
    private String m_deviceName;

    /**
     * Seven of the eight parameters are Strings given by position, and the rule ID and device name
     * come last, so callers must keep this exact order. A swapped argument still compiles and only
     * shows up as wrong data.
     */
    public PolicyRuleDTO(String policyRuleName, String policyRuleDescription, String complianceTestResult,
                         String complianceResultIconTooltip, String currentResultType,
                         boolean pastOverride, String policyRuleID, String deviceName) {
        m_policyRuleName = policyRuleName;
        m_policyRuleDescription = policyRuleDescription;
        m_complianceTestResult = complianceTestResult;
        m_complianceResultIconTooltip = complianceResultIconTooltip;
        m_currentResultType = currentResultType;
        m_pastOverride = pastOverride;
        m_policyRuleID = policyRuleID;
        m_deviceName = deviceName;
    }

    /**
     * Declared second in the column order, although the Id getter further down holds order 1.
     */
    @CSVColumnMapping(name="Name", order=2)
    public String getPolicyRuleName() {
        return m_policyRuleName;
    }

    public void setPolicyRuleName(String policyRuleName) {
        this.m_policyRuleName = policyRuleName;
    }

    public String getComplianceTestResult() {
        return m_complianceTestResult;
    }

    public void setComplianceTestResult(String complianceTestResult) {
        this.m_complianceTestResult = complianceTestResult;
    }

    public String getComplianceResultIconTooltip() {
        return m_complianceResultIconTooltip;
    }

    public void setComplianceResultIconTooltip(String complianceResultIconTooltip) {
        this.m_complianceResultIconTooltip = complianceResultIconTooltip;
    }

    /**
     * The Result column comes from the current result type, not from the compliance test result
     * string.
     */
    @CSVColumnMapping(name="Result", order=3)
    public String getCurrentResultType() {
        return m_currentResultType;
    }

    public void setCurrentResultType(String currentResultType) {
        this.m_currentResultType = currentResultType;
    }

    /**
     * The Active Overrides column takes this boolean flag as it stands.
     */
    @CSVColumnMapping(name="Active Overrides", order=4)
    public boolean isPastOverride() {
        return m_pastOverride;
    }

    public void setPastOverride(boolean pastOverride) {
        this.m_pastOverride = pastOverride;
    }

    @CSVColumnMapping(name="Id", order=1)
    public String getPolicyRuleID() {
        return m_policyRuleID;
    }

    public void setPolicyRuleID(String policyRuleID) {
        this.m_policyRuleID = policyRuleID;
    }

    public String getPolicyRuleDescription() {
        return m_policyRuleDescription;
    }

    public void setPolicyRuleDescription(String policyRuleDescription) {
        this.m_policyRuleDescription = policyRuleDescription;
    }

    /**
     * Device name is stored and returned but has no column mapping.
     */
    public void setDeviceName(String deviceName) {
        m_deviceName = deviceName;
    }

    public String getDeviceName() {
        return m_deviceName;
    }
}
