package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.jess.credentials.ServiceCategory;

/**
 * FTP Credentials Resource Implementation
 */
public class FTPResource extends BasicCredentialsResource {
	/**
	 * @see BasicCredentialsResource#BasicCredentialsResource(String)
	 */
	public @JsonCreator FTPResource(@JsonProperty("service") final String service) {
		super(service);
	}

	@Override
	public String getService() {
		return ServiceCategory.FTP.getTypeName();
	}
}
