package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;

/**
 * The web application authentication of a site. The "service" value picks the subclass: the
 * names of {@link com.belbeno.nexpose.webapp.WebAppAuthType}.
 */
@JsonTypeInfo(
	use = JsonTypeInfo.Id.NAME,
	include = JsonTypeInfo.As.PROPERTY,
	property = "service",
	visible = false)
@JsonSubTypes({
	@JsonSubTypes.Type(value = WebFormAuthResource.class, name = "htmlform"),
	@JsonSubTypes.Type(value = WebHeaderAuthResource.class, name = "httpheaders")
})
public abstract class WebAuthResource extends Resource
{
	private int     m_id;
	private String  m_name;
	private boolean m_enabled;
	private String  m_baseURL;
	private String  m_soft403Pattern;

	public WebAuthResource()
	{
	}

	/**
	 * Copies the settings of a stored web authentication; its secrets are not copied.
	 */
	public WebAuthResource(WebAppAuthInfo info)
	{
		m_id = info.getWebConfigID().getID();
		m_name = info.getName();
		m_enabled = info.isEnabled();
		m_baseURL = info.getBaseURL();
		m_soft403Pattern = info.getSoft403();
	}

	@JsonProperty("id")
	public int getID()
	{
		return m_id;
	}

	@JsonProperty("id")
	public void setID(int id)
	{
		m_id = id;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public boolean isEnabled()
	{
		return m_enabled;
	}

	public void setEnabled(boolean enabled)
	{
		m_enabled = enabled;
	}

	@JsonProperty("base_url")
	public String getBaseURL()
	{
		return m_baseURL;
	}

	@JsonProperty("base_url")
	public void setBaseURL(String baseURL)
	{
		m_baseURL = baseURL;
	}

	@JsonProperty("soft_403_pattern")
	public String getSoft403Pattern()
	{
		return m_soft403Pattern;
	}

	@JsonProperty("soft_403_pattern")
	public void setSoft403Pattern(String soft403Pattern)
	{
		m_soft403Pattern = soft403Pattern;
	}

	/**
	 * @return the name of the authentication type.
	 */
	public abstract String getService();
}
