package com.belbeno.nex.nsc.asset.web;

import com.belbeno.model.asset.WebApplication;
import com.belbeno.model.asset.types.WebApplicationNaturalID;
import com.belbeno.model.identity.IIdentifiable;

/**
 * A stored web application of an endpoint, with its ID.
 */
public class IdentifiableWebApplication extends WebApplication implements IIdentifiable<WebApplicationNaturalID>
{
	private static final long serialVersionUID = 1L;

	private final WebApplicationID m_webApplicationID;

	public IdentifiableWebApplication(WebApplicationID webApplicationID, WebApplication webApplication)
	{
		super(webApplication.getVirtualHost(), webApplication.getWebRoot(), webApplication.getWebPages());
		m_webApplicationID = webApplicationID;
	}

	public WebApplicationID getWebApplicationID()
	{
		return m_webApplicationID;
	}
}
