/*
 * Serves the reset-password page. It puts the siloID header and the two-factor authentication
 * setting from NSCConfig into request attributes, then returns the view name. The configuration
 * must be set before any request is handled.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@PrivateAPI
public class ResetPasswordController extends BaseController {

	private NSCConfig m_nscConfig;

	/**
	 * Supplies the NSC configuration.
	 *
	 * @param nscConfig Non-null reference to a NSCConfig instance.
	 */
	public void setNscConfig (NSCConfig nscConfig) {
		// A null configuration fails here with NullPointerException rather than later inside the
		// request handler.
		m_nscConfig = Objects.requireNonNull(nscConfig, "The NSC configuration parameter cannot be null.");
	}

	@OverrideTypeRequestMapping
	@RequestMapping(value = {"/reset-password.jsp"},
		method = {RequestMethod.GET, RequestMethod.HEAD})
	public String forwardResetPasswordPage(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Reads the header from the response, not the request; the attribute is null unless
		// something earlier in this request set that header.
		String header = response.getHeader("siloID");
		request.setAttribute("siloID", header);
		request.setAttribute("twoFactorAuth", m_nscConfig.getTwoFactorAuthentication());
		return "reset-password";
	}
}
