/*
 * Request model for SNMP community-string credentials. Only the community name and scope are
 * required, and the community name is stored under the account's USERNAME field with no password.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.validation.Validation;

public class SNMPAccountResource extends CredentialResource {

    private String m_communityName;

    @JsonProperty("communityName")
    public void setCommunityName(String communityName) {
        m_communityName = communityName;
    }

    @Override
    public Validation<CredentialResource> validation() {
        return super
                .validation()
                .property("communityName").value(m_communityName).isNotEmpty()
                .property("scope").value(m_scope).isNotEmpty()
                .withDefaultMessage();
    }

    @Override
    Account account() {
        Account account = new Account(
                "nexpose");
        // The community string takes the USERNAME key; base-class username and password are
        // ignored for SNMP.
        account.setFieldValue(
                com.belbeno.auth.Credential.USERNAME.name(),
                m_communityName);
        return account;
    }

}
