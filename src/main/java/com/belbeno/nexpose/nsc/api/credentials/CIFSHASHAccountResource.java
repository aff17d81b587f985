/*
 * Handles CIFSHASH credentials, where an NTLM hash takes the place of a password. The JSON
 * property "ntlmHash" is routed through the overridden `setPassword` into `m_ntlm`. Validation and
 * account building then use that hash together with the inherited username, domain and scope
 * fields.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.auth.Credential;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.validation.Validation;

public class CIFSHASHAccountResource extends CredentialResource {

	private String m_ntlm;
	
    /**
     * Keeps the hash in `m_ntlm`, so the inherited `m_password` stays unset for this credential
     * type.
     */
    @Override
    @JsonProperty("ntlmHash")
    public void setPassword(String m_ntlm) {
    	this.m_ntlm = m_ntlm;
    }

    @Override
	public Validation<CredentialResource> validation() {

		// Adds username, hash and scope checks on top of the base checks for name and service.
		return super.validation()

			.property( "username" )
				.value( m_username ).isNotEmpty()

			.property( "ntlm" )
				.value( m_ntlm ).isNotEmpty()

			.property( "scope" ).value( m_scope ).isNotEmpty().withDefaultMessage();

	}  // end method:  validation()

	@Override
	Account account() {
		// Account fields are keyed by the names of the auth `Credential` constants. These are the
		// same keys the base getters read back.
		Account account = new Account("nexpose");
		account.setFieldValue(Credential.USERNAME.name(), m_username);
		account.setFieldValue(Credential.NTLMHASH.name(), m_ntlm);
		account.setFieldValue(Credential.DOMAIN.name(), m_domain);
		return account;
	}

}  // end class:  CIFSHASHAccountResource
