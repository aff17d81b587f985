package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.jess.credentials.ServiceCategory;

/**
 * Oracle Credentials Resource Implementation
 */
public class OracleResource extends BasicCredentialsResource implements IDBCredentialsResource {
	private String m_db;

	/**
	 * @see BasicCredentialsResource#BasicCredentialsResource(String)
	 */
	public @JsonCreator OracleResource(@JsonProperty("service") final String service) {
		super(service);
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
		return ServiceCategory.ORACLE.getTypeName();
	}
}
