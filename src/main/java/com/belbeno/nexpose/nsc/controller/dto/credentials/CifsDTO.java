package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * CIFS scan credentials.
 */
public class CifsDTO extends BasicCredentialsDTO implements IDomainCredentialsDTO {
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
