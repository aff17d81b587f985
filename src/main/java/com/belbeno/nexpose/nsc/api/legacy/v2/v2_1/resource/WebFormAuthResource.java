package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.net.http.HTMLForm;
import com.belbeno.nexpose.nsc.controller.dto.credentials.WebFormDTO;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.nexpose.webapp.WebAppAuthType;

/**
 * Web application authentication by an HTML login form.
 */
public class WebFormAuthResource extends WebAuthResource
{
	private String     m_loginURL;
	private WebFormDTO m_form;

	public WebFormAuthResource()
	{
	}

	public WebFormAuthResource(WebAppAuthInfo info)
	{
		super(info);
		m_loginURL = info.getLogonURL();
	}

	@JsonProperty("login_url")
	public String getLoginURL()
	{
		return m_loginURL;
	}

	@JsonProperty("login_url")
	public void setLoginURL(String loginURL)
	{
		m_loginURL = loginURL;
	}

	/**
	 * @return the login form with its filled fields; null unless new credentials were sent.
	 */
	public WebFormDTO getForm()
	{
		return m_form;
	}

	public void setForm(WebFormDTO form)
	{
		m_form = form;
	}

	/**
	 * Returns null when no form has been set.
	 */
	public HTMLForm createHTMLForm()
	{
		return (m_form != null ? m_form.createHTMLForm() : null);
	}

	@Override
	public String getService()
	{
		return WebAppAuthType.HTML_FORM.getName();
	}
}
