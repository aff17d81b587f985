package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * HTTP domain authentication scan credentials.
 */
public class DomainAuthenticationDTO extends BasicCredentialsDTO implements IDomainCredentialsDTO {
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
