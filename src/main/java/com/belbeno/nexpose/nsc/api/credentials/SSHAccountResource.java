/*
 * Request model for SSH login by username and password, with optional permission elevation.
 * Validation covers username, password and scope only, not the elevation object. The account gets
 * USERNAME and PASSWORD, plus the three privilege elevation fields when elevation is complete.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.validation.Validation;

/** API Model for SSH username/password */
public class SSHAccountResource extends CredentialResource {

    /**
     * Read from JSON property permissionElevation; it stays null when the request omits it.
     */
    private SSHPermElevationResource m_elevationResource;

    @JsonProperty("permissionElevation")
    public void setElevationResource(SSHPermElevationResource elevationResource) {
        m_elevationResource = elevationResource;
    }

    @Override
    public Validation<CredentialResource> validation() {
        return super
                .validation()
                .property("username").value(m_username).isNotEmpty()
                .property("password").value(m_password).isNotEmpty()
                .property("scope").value(m_scope).isNotEmpty()
                .withDefaultMessage();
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
        // All three elevation values must be non-null, otherwise none is written; for example, a
        // type and username without a password leave the account with no elevation fields and
        // raise no error.
        if (m_elevationResource != null && m_elevationResource.getElevationType() != null
            && m_elevationResource.getUsername() != null && m_elevationResource.getPassword() != null) {
            account.setFieldValue(
                    com.belbeno.auth.Credential.PRIVILEGEELEVATIONTYPE.name(),
                    m_elevationResource.getElevationType());
            account.setFieldValue(
                    com.belbeno.auth.Credential.PRIVILEGEELEVATIONUSERNAME.name(),
                    m_elevationResource.getUsername());
            account.setFieldValue(
                    com.belbeno.auth.Credential.PRIVILEGEELEVATIONPASSWORD.name(),
                    m_elevationResource.getPassword());
        }
        return account;
    }
}
