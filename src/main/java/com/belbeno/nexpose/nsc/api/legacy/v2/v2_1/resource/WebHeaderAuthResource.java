package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.nexpose.webapp.WebAppAuthType;

import java.util.HashMap;
import java.util.Map;

/**
 * Web application authentication by HTTP headers. The headers hold secrets, so a resource made
 * from a stored authentication has none; an empty map keeps the stored ones.
 */
public class WebHeaderAuthResource extends WebAuthResource
{
	private Map<String, String> m_headers = new HashMap<>();

	public WebHeaderAuthResource()
	{
	}

	public WebHeaderAuthResource(WebAppAuthInfo info)
	{
		super(info);
	}

	public Map<String, String> getHeaders()
	{
		return m_headers;
	}

	public void setHeaders(Map<String, String> headers)
	{
		m_headers = headers;
	}

	@Override
	public String getService()
	{
		return WebAppAuthType.HTTP_HEADER.getName();
	}
}
