/*
 * Scan manager that checks credentials for a service type against an endpoint and collects the
 * HTML forms found at a URL into a caller-supplied set.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.auth.ICredentials;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.ParsedURL;
import com.belbeno.net.http.HTMLForm;

import java.io.IOException;
import java.util.Set;

public interface IEngineCredentialValidator extends IScanManager
	{
	boolean validateCredentials(String serviceType, ISessionEndpoint endpoint, ICredentials credentials)
		throws IOException;
	
	void retrieveFormsForURL(ParsedURL url, Set<HTMLForm> forms) throws IOException;
	}
