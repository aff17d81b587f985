package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.jess.credentials.ServiceCategory;

/**
 * Remote Execution Credentials Resource Implementation
 * <p>
 * A service has just a few basic properties (see BasicCredentialsResource).
 */
public class RemoteExecutionResource extends BasicCredentialsResource {
	/**
	 * @see BasicCredentialsResource#BasicCredentialsResource(String)
	 */
	public @JsonCreator RemoteExecutionResource(@JsonProperty("service") final String service) {
		super(service);
	}

	/**
	 * Always reports the remote execution category, whatever service string the constructor
	 * received.
	 */
	@Override
	public String getService() {
		return ServiceCategory.REMOTE_EXEC.getTypeName();
	}
}
