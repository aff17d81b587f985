package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.jess.credentials.ServiceCategory;

/**
 * Telnet Credentials Resource Implementation
 *
 * A service has just a few basic properties (see BasicCredentialsResource)
 *
 */
public class TelnetResource extends BasicCredentialsResource {
	/**
	 * @see BasicCredentialsResource#BasicCredentialsResource(String)
	 */
	public @JsonCreator TelnetResource(@JsonProperty("service") final String service) {
		super(service);
	}

	/**
	 * Fixed to the Telnet category whatever service was passed to the constructor.
	 */
	@Override
	public String getService() {
		return ServiceCategory.TELNET.getTypeName();
	}
}
