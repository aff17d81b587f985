package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Microsoft SQL Server (TDS) Credentials Resource Implementation
 */
public class MSSqlResource extends TDSResource implements IDomainCredentialsResource, IDBCredentialsResource {
	private String m_domain;
	private String m_db;

	/**
	 * @see TDSResource#TDSResource(String)
	 */
	public @JsonCreator MSSqlResource(@JsonProperty("service") final String service) {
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
	public @JsonProperty("database") String getDb() {
		return m_db;
	}

	@Override
	public @JsonProperty("database") void setDb(final String db) {
		m_db = db;
	}
}
