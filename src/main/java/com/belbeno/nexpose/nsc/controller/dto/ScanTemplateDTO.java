/*
 * Holds a scan template's descriptive strings and flags as a mutable bean; each getter returns
 * what its setter last stored, with no validation.
 */
package com.belbeno.nexpose.nsc.controller.dto;

/**
 * The ScanTemplateDTO is a light-weight object for transmission of basic
 * scan-template data.
 */
public class ScanTemplateDTO
{
	/**
	 * The identifier is a String, unlike the numeric IDs of the engine DTOs. It and the
	 * description are protected, so subclasses and classes in this package can write them directly
	 * without going through setID or setDescription.
	 */
	protected String m_id;
	private String m_name;
	protected String m_description;
	private String m_assetDiscovery;
	private String m_serviceDiscovery;
	private String m_checks;
	/**
	 * The built-in flag is false until setBuiltIn(true) is called.
	 */
	private boolean m_builtIn;
	private String m_scope;

	public ScanTemplateDTO()
	{
		super();
	}

	public String getID()
	{
		return m_id;
	}

	public void setID(String id)
	{
		this.m_id = id;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public String getAssetDiscovery()
	{
		return m_assetDiscovery;
	}

	public void setAssetDiscovery(String assetDiscovery)
	{
		m_assetDiscovery = assetDiscovery;
	}

	public String getServiceDiscovery()
	{
		return m_serviceDiscovery;
	}

	public void setServiceDiscovery(String serviceDiscovery)
	{
		m_serviceDiscovery = serviceDiscovery;
	}

	public void setChecks(String checks)
	{
		m_checks = checks;
	}

	public String getChecks()
	{
		return m_checks;
	}

	public boolean isBuiltIn()
	{
		return m_builtIn;
	}

	public void setBuiltIn(boolean builtIn)
	{
		m_builtIn = builtIn;
	}

	public String getScope()
	{
		return m_scope;
	}

	public void setScope(String scope)
	{
		m_scope = scope;
	}
}
