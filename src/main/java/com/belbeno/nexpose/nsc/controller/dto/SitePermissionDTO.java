package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.nex.nsc.site.SiteID;

/**
 * The SitePermissionDTO is a light-weight object for transmission of site
 * permission data.
 * 
 * There is no implicit business logic or value -- this class is purely meant
 * for information transmission and does as little as possible.
 */
public class SitePermissionDTO
{
	/**
	 * Both permission flags start false, so a new DTO grants neither viewing nor asset deletion
	 * until a setter runs.
	 */
	private String m_siteName;
	private SiteID m_siteID;
	private boolean m_viewable;
	private boolean m_canDeleteAssets;

	public SitePermissionDTO()
	{
		super();
	}

	public String getSiteName()
	{
		return m_siteName;
	}

	public void setSiteName(String siteName)
	{
		m_siteName = siteName;
	}

	public SiteID getSiteID()
	{
		return m_siteID;
	}

	public void setSiteID(SiteID siteID)
	{
		m_siteID = siteID;
	}

	public boolean isViewable()
	{
		return m_viewable;
	}

	public void setViewable(boolean viewable)
	{
		m_viewable = viewable;
	}

	/**
	 * Independent of isViewable(); each flag is set only by its own setter.
	 */
	public boolean getCanDeleteAssets()
	{
		return m_canDeleteAssets;
	}

	public void setCanDeleteAssets(boolean canDeleteAssets)
	{
		m_canDeleteAssets = canDeleteAssets;
	}

}
