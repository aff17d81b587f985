/*
 * Abstract API handler base whose empty checkLicense override means its subclasses perform no
 * license check.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nexpose.nsc.api.legacy.v1_0.APIRequestHandler;

public abstract class SessionRequestHandler extends APIRequestHandler {
	public SessionRequestHandler() {
	}

	@Override
	protected void checkLicense() {
	}
}
