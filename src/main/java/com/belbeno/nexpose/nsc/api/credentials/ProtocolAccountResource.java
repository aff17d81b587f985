/*
 * Request model for a protocol credential made of username and password alone, both required along
 * with scope, and written under USERNAME and PASSWORD of a "nexpose" Account.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.validation.Validation;

/** API Model for protocols that use username/password */
public class ProtocolAccountResource extends CredentialResource {

    @Override
    public Validation<CredentialResource> validation() {
        return super
                .validation()
                .property("username").value(m_username).isNotEmpty()
                .property("password").value(m_password).isNotEmpty()
                .property("scope").value(m_scope).isNotEmpty()
                .withDefaultMessage();
    }

    /**
     * Only the two login fields are set; the base-class domain value is not written into this
     * account.
     */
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
        return account;
    }
}
