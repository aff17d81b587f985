/*
 * Holds the SNMPv3 privacy settings from the nested JSON object that SNMPV3AccountResource
 * receives as privacyType: a raw type string and its password.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PrivacySettingsResource {
    private String m_privacyPassword;
    /**
     * Kept as free text; SNMPV3AccountResource checks it against PrivacyTypeResource names.
     */
    private String m_privacyType;

    @JsonProperty("privacyType")
    public void setPrivacyType(String privacyType) {
        m_privacyType = privacyType;
    }

    public String getPrivacyType() {
        return m_privacyType;
    }

    @JsonProperty("privacyPassword")
    public void setPrivacyPassword(String privacyPassword) {
        m_privacyPassword = privacyPassword;
    }

    public String getPrivacyPassword() {
        return m_privacyPassword;
    }
}
