package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

/**
 * A credentials resource that carries a domain.
 */
public interface IDomainCredentialsResource {
	String getDomain();

	void setDomain(String domain);
}
