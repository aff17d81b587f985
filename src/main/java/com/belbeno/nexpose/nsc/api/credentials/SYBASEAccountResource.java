/*
 * Request model for Sybase database credentials, adding a windowsAuth flag to the database
 * resource. assemble builds the account and adds a TDS property usewindowsauth, set to on or 0
 * from the flag. It then wraps both through the base class into a Credential. The domain goes into
 * the account only with Windows authentication.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.net.tds.TDSProperties;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.validation.Validation;

import java.util.Properties;

/**
 * Sybase adds a TDS property that selects Windows or database authentication
 */
public class SYBASEAccountResource extends DatabaseAccountResource {

    /**
     * Primitive, so an omitted windowsAuth deserializes as false and the isNotNull rule always
     * passes.
     */
    private boolean m_windowsAuth;

    @JsonProperty("windowsAuth")
    public void setWindowsAuth(boolean windowsAuth) {
        m_windowsAuth = windowsAuth;
    }

    @Override
    public Credential assemble() {

        Account account = account();

        Properties properties = new Properties();
        // Example: windowsAuth true gives usewindowsauth=on; false or omitted gives
        // usewindowsauth=0.
        if (m_windowsAuth) {
            properties.put(TDSProperties.USEWINDOWSAUTH.name().toLowerCase(), "on");
        } else {
            properties.put(TDSProperties.USEWINDOWSAUTH.name().toLowerCase(), "0");
        }

        return credentialFor(account, services(account, properties));
    }

    @Override
    public Validation<CredentialResource> validation() {
        return  super
                .validation()
                .property("windowsAuth").value(m_windowsAuth).isNotNull().withDefaultMessage();
    }

    @Override
    Account account() {
        Account account = super.account();

        // The domain is added only when Windows authentication is on and a domain was given;
        // otherwise the account keeps just the database fields.
        if (m_domain != null && m_windowsAuth) {
            account.setFieldValue(
                    com.belbeno.auth.Credential.DOMAIN.name(),
                    m_domain);
        }

        return account;
    }

}
