/*
 * Holds a Sybase credential that adds a domain and a database name to the TDS settings, exposing
 * them through the domain and database credential interfaces.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.jess.credentials.ServiceCategory;

/**
 * Sybase SQL Credentials Resource Implementation
 * <p>
 * A service has just a few basic properties (see TDSResource).
 */
public class SybaseSqlResource extends TDSResource implements IDomainCredentialsResource, IDBCredentialsResource {
	private String m_domain;
	private String m_db;

	/**
	 * @see TDSResource#TDSResource(String)
	 */
	public @JsonCreator SybaseSqlResource(@JsonProperty("service") final String service) {
		super(service);
	}

	@Override
	public String getDomain() {
		return m_domain;
	}

	@Override
	public void setDomain(final String domain) {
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

	@Override
	public String getService() {
		// Overrides TDSResource so the Sybase type name is reported instead of the TDS one.
		return ServiceCategory.SYBASE.getTypeName();
	}
}
