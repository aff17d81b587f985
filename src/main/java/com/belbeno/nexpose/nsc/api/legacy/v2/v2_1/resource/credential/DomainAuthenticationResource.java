package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.jess.credentials.ServiceCategory;

/**
 * HTTP domain authentication Credentials Resource Implementation
 */
public class DomainAuthenticationResource extends BasicCredentialsResource implements IDomainCredentialsResource {
	private String m_domain;

	/**
	 * @see BasicCredentialsResource#BasicCredentialsResource(String)
	 */
	public @JsonCreator DomainAuthenticationResource(@JsonProperty("service") final String service) {
		super(service);
	}

	@Override
	public @JsonProperty("domain") String getDomain() {
		return m_domain;
	}

	@Override
	public @JsonProperty("domain") void setDomain(final String domain) {
		m_domain = domain;
	}

	@Override
	public String getService() {
		return ServiceCategory.HTTP.getTypeName();
	}
}
