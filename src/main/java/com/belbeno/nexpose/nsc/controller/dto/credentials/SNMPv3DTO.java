package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * SNMP v3 scan credentials.
 */
public class SNMPv3DTO extends BasicCredentialsDTO {
    private String m_authenticationType;
    private String m_privacyType;
    private String m_privacyPassword;

    public String getAuthenticationType() {
        return m_authenticationType;
    }

    public void setAuthenticationType(String authenticationType) {
        m_authenticationType = authenticationType;
    }

    public String getPrivacyType() {
        return m_privacyType;
    }

    public void setPrivacyType(String privacyType) {
        m_privacyType = privacyType;
    }

    public String getPrivacyPassword() {
        return m_privacyPassword;
    }

    public void setPrivacyPassword(String privacyPassword) {
        m_privacyPassword = privacyPassword;
    }
}
