/*
 * Carries one CCE entry for a rule result as four plain strings (ID, description, platform, date),
 * set together through the constructor or one at a time through setters.
 */
package com.belbeno.nexpose.nsc.controller.dto;

public class PolicyRuleResultCCEDTO {
    private String m_cceID;
    private String m_cceDesc;
    private String m_ccePlatform;
    private String m_cceDate;

    /**
     * The date stays the string it was given, with no parsing or format check.
     */
    public PolicyRuleResultCCEDTO(String cceID, String cceDesc, String ccePlatform, String cceDate) {
        m_cceID = cceID;
        m_cceDesc = cceDesc;
        m_ccePlatform = ccePlatform;
        m_cceDate = cceDate;
    }

    public String getCceID() {
        return m_cceID;
    }

    public void setCceID(String cceID) {
        this.m_cceID = cceID;
    }

    public String getCceDesc() {
        return m_cceDesc;
    }

    public void setCceDesc(String cceDesc) {
        this.m_cceDesc = cceDesc;
    }

    public String getCcePlatform() {
        return m_ccePlatform;
    }

    public void setCcePlatform(String ccePlatform) {
        this.m_ccePlatform = ccePlatform;
    }

    public String getCceDate() {
        return m_cceDate;
    }

    public void setCceDate(String cceDate) {
        this.m_cceDate = cceDate;
    }
}
