package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.jess.credentials.ServiceCategory;

/**
 * AS400 Credentials Resource Implementation
 */
public class AS400Resource extends BasicCredentialsResource implements IDomainCredentialsResource {
	private String m_domain;

	/**
	 * @see BasicCredentialsResource#BasicCredentialsResource(String)
	 */
	public @JsonCreator AS400Resource(@JsonProperty("service") final String service) {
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
		return ServiceCategory.AS400.getTypeName();
	}
}
