package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * AS400 scan credentials.
 */
public class AS400DTO extends BasicCredentialsDTO implements IDomainCredentialsDTO {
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
