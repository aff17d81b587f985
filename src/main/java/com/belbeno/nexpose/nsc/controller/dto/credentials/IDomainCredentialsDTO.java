package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * Scan credentials that carry a domain.
 */
public interface IDomainCredentialsDTO {
    String getDomain();

    void setDomain(String domain);
}
