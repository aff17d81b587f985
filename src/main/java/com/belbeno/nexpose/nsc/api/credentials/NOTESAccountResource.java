/*
 * Request model for a Lotus Notes credential that carries only a Notes ID password. Validation
 * requires that password and scope, and the password is stored under the PASSWORD field of a
 * "nexpose" Account with no username set.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.validation.Validation;

/**
 * Lotus Notes
 */
public class NOTESAccountResource extends CredentialResource {

    private String m_notesIDPassword;

    @JsonProperty("notesIDPassword")
    public void setNotesIDPassword(String notesIDPassword) {
        m_notesIDPassword = notesIDPassword;
    }

    /**
     * Base-class username and password are not checked here, since this account uses neither.
     */
    @Override
    public Validation<CredentialResource> validation() {
        return super
                .validation()
                .property("notesIDPassword").value(m_notesIDPassword).isNotEmpty()
                .property("scope").value(m_scope).isNotEmpty()
                .withDefaultMessage();
    }

    @Override
    Account account() {
        Account account = new Account(
                "nexpose");
        account.setFieldValue(
                com.belbeno.auth.Credential.PASSWORD.name(),
                m_notesIDPassword);
        return account;
    }
}
