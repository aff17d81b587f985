/*
 * Request model for a database credential given by username, password and database name. It
 * extends the shared CredentialResource rules with non-empty checks on those three fields and
 * scope. It fills a "nexpose" Account with username, password and database.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.validation.Validation;

/** API Model for databases that use username/password */
public class DatabaseAccountResource extends CredentialResource {

    /**
     * Set from the JSON property database and stored under the DATABASE account field.
     */
    private String m_database;

    @JsonProperty("database")
    public void setDatabase(String database) {
        m_database = database;
    }

    @Override
    public Validation<CredentialResource> validation() {
        return super
                .validation()
                .property("username").value(m_username).isNotEmpty()
                .property("password").value(m_password).isNotEmpty()
                .property("database").value(m_database).isNotEmpty()
                .property("scope").value(m_scope).isNotEmpty()
                .withDefaultMessage();
    }

    /**
     * SYBASEAccountResource starts from this account via super.account(), so fields set here also
     * reach Sybase credentials.
     */
    @Override
    Account account() {
        // Account fields are keyed by the constant names of com.belbeno.auth.Credential, such as
        // USERNAME.
        Account account = new Account(
                "nexpose");
        account.setFieldValue(
                com.belbeno.auth.Credential.USERNAME.name(),
                m_username);
        account.setFieldValue(
                com.belbeno.auth.Credential.PASSWORD.name(),
                m_password);
        account.setFieldValue(
                com.belbeno.auth.Credential.DATABASE.name(),
                m_database);
        return account;
    }
}
