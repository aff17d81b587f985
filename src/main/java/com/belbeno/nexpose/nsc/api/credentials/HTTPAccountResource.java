/*
 * Request model for HTTP credentials: username, password and a realm, each required along with
 * scope. The realm is written to the account's DOMAIN field, next to USERNAME and PASSWORD, in a
 * "nexpose" Account.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.validation.Validation;

public class HTTPAccountResource extends CredentialResource {

    private String m_realm;

    @JsonProperty("realm")
    public void setRealm(String realm) {
        m_realm = realm;
    }

    @Override
    public Validation<CredentialResource> validation() {
        return super
                .validation()
                .property("username").value(m_username).isNotEmpty()
                .property("password").value(m_password).isNotEmpty()
                .property("realm").value(m_realm).isNotEmpty()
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
        // The realm reuses the DOMAIN key, since no separate realm field is set on the account.
        account.setFieldValue(
                com.belbeno.auth.Credential.DOMAIN.name(),
                m_realm);
        return account;
    }
}
