package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * CIFS hash (the NTLM hash stands in the password) scan credentials.
 */
public class CifsHashDTO extends BasicCredentialsDTO implements IDomainCredentialsDTO {
    private String m_domain;

    @Override
    public String getDomain() {
        return m_domain;
    }

    @Override
    public void setDomain(String domain) {
        m_domain = domain;
    }
}
