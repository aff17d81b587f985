/*
 * Validates system-account credential input and turns it into an Account holding username,
 * password and domain fields.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.belbeno.auth.Credential;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.validation.Validation;

public class SystemAccountResource extends CredentialResource
{
    @Override
    public Validation<CredentialResource> validation()
    {
        // Adds to the superclass checks: username, password, domain and scope must all be
        // non-empty, though scope is only validated here and not copied into the account below.
        return super.validation()
                .property("username").value(m_username).isNotEmpty()
                .property("password").value(m_password).isNotEmpty()
                .property("domain").value(m_domain).isNotEmpty()
                .property("scope").value(m_scope).isNotEmpty()
                .withDefaultMessage();
    }

    @Override
    Account account()
    {
        Account account = new Account("nexpose");
        // Field keys are the names of the Credential constants, for example "USERNAME".
        account.setFieldValue(Credential.USERNAME.name(), m_username);
        account.setFieldValue(Credential.PASSWORD.name(), m_password);
        account.setFieldValue(Credential.DOMAIN.name(), m_domain);
        return account;
    }
}
