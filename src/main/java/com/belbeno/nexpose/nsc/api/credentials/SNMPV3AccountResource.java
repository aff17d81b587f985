/*
 * Request model for SNMPv3 credentials: username, password, authentication type and optional
 * privacy settings. Validation requires the first three and scope. When a privacy object is sent,
 * validation also checks its type against PrivacyTypeResource names. The account stores username,
 * password and authentication type, then either both privacy fields or the privacy type nopriv.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.validation.Validation;

public class SNMPV3AccountResource extends CredentialResource {

    private String m_authenticationType;
    /**
     * Nested JSON object under privacyType; it holds both the privacy type text and its password.
     */
    private PrivacySettingsResource m_privacyType;

    @JsonProperty("authentication")
    public void setAuthentication(String authenticationType) {
        m_authenticationType = authenticationType;
    }

    @JsonProperty("privacyType")
    public void setPrivacyType(PrivacySettingsResource privacyType) {
        m_privacyType = privacyType;
    }

    @Override
    public Validation<CredentialResource> validation() {
        Validation<CredentialResource> validation = super
                .validation()
                .property("username").value(m_username).isNotEmpty()
                .property("password").value(m_password).isNotEmpty()
                .property("privacyType").value(m_privacyType).optional().isNotNull()
                .property("scope").value(m_scope).isNotEmpty()
                .property("authentication").value(m_authenticationType).isNotEmpty()
                .withDefaultMessage();

        // The enum check needs the nested object, so it runs only when one was sent; an absent
        // object passes because the earlier rule is optional.
        if (m_privacyType != null) {
            validation
                    .property("privacyType").value(m_privacyType.getPrivacyType()).isEnum(PrivacyTypeResource.class, PrivacyTypeResource::fromString)
                    .withDefaultMessage();
        }

        return validation;
    }

    @Override
    Account account() {
        Account account = new Account(
                "nexpose");
        account.setFieldValue(
                com.belbeno.auth.Credential.USERNAME.name(),
                m_username);
        account.setFieldValue(
                com.belbeno.auth.Credential.PASSWORD.name(),
                m_password);
        account.setFieldValue(
                com.belbeno.auth.Credential.SNMPV3AUTHTYPE.name(),
                m_authenticationType);
        // Privacy fields are written only when the object, its type and its password are all
        // present. Example: {"privacyType":"aes128"} without privacyPassword stores SNMPV3PRIVTYPE
        // as nopriv and no privacy password. The type is stored as sent, so "AES128" stays upper
        // case even though validation matched it case-insensitively.
        if (m_privacyType != null && m_privacyType.getPrivacyType() != null && m_privacyType.getPrivacyPassword() != null) {
            account.setFieldValue(
                    com.belbeno.auth.Credential.SNMPV3PRIVTYPE.name(),
                    m_privacyType.getPrivacyType());
            account.setFieldValue(
                    com.belbeno.auth.Credential.SNMPV3PRIVPASSWORD.name(),
                    m_privacyType.getPrivacyPassword());
        } else {
            account.setFieldValue(
                    com.belbeno.auth.Credential.SNMPV3PRIVTYPE.name(),
                    "nopriv");
        }
        return account;
    }

}
