/*
 * Builds authentication details from the login request. The silo id comes from the "Silo" header,
 * or from the "nexposeccsiloid" parameter when the header is absent, and is combined with the
 * "nexposecctoken" and "newpassword" parameters, any of which may be null.
 */
package com.belbeno.nexpose.nsc.web.security;

import com.belbeno.nexpose.usermanage.AuthenticationDetails;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AuthenticationDetailsSource;

/**
 * Strategy for converting the HTTP request to AuthenticationDetails
 */
public class RequestAuthenticationDetailsSource implements AuthenticationDetailsSource<HttpServletRequest, AuthenticationDetails> {

	@Override
	public AuthenticationDetails buildDetails(HttpServletRequest request) {
		// An empty header still wins over the parameter, since only null triggers the fallback.
		String siloID = request.getHeader("Silo");
		if (siloID == null) {
			siloID = request.getParameter("nexposeccsiloid");
		}
		return new AuthenticationDetails(siloID,
				request.getParameter("nexposecctoken"),
				request.getParameter("newpassword"));
	}
}
