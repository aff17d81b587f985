/*
 * Base for one typed NSX REST call made through a supplied NSXRestAPIClient.
 */
package com.belbeno.nexpose.vmware.nsx;

import javax.validation.constraints.NotNull;

public abstract class NSXRestAPIRequest<T> {

	/**
	 * Performs a single HTTP request to a REST endpoint and returns the result.
	 */
	public abstract T doRequest(@NotNull NSXRestAPIClient client);

}
