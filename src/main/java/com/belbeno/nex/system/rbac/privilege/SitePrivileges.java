package com.belbeno.nex.system.rbac.privilege;

import com.belbeno.nex.nsc.site.SiteID;

/**
 * The privileges held over a site, or over every site a role applies to.
 */
public class SitePrivileges extends Privileges
{
	private final SiteID m_id;

	public SitePrivileges()
	{
		this(null);
	}

	/**
	 * @param id The site that the privileges are held over.
	 */
	public SitePrivileges(SiteID id)
	{
		super(PrivilegeScope.SITE);
		m_id = id;
	}

	/**
	 * @return The ID of the site that the privileges are held over, or -1 for none.
	 */
	public int getID()
	{
		return m_id == null ? -1 : m_id.getID();
	}

	/**
	 * @return Whether any privilege is held over the site.
	 */
	public boolean canViewSite()
	{
		return !getPrivileges().isEmpty();
	}

	public boolean canViewAssetData()
	{
		return hasPrivilege(Privilege.SITE_VIEW);
	}

	public boolean canViewScanActivity()
	{
		return hasPrivilege(Privilege.SITE_VIEW);
	}

	public boolean canEditSite()
	{
		return hasPrivilege(Privilege.SITE_CONFIGURE_SETTINGS);
	}

	public boolean canStartAdHocScans()
	{
		return hasPrivilege(Privilege.SITE_SCAN);
	}

	public boolean canEditScanTemplate()
	{
		return hasPrivilege(Privilege.SITE_CONFIGURE_SCAN_TEMPLATE);
	}

	public boolean canScheduleScans()
	{
		return hasPrivilege(Privilege.SITE_SCHEDULE_SCANS);
	}

	public boolean canConfigureScanCredentials()
	{
		return hasPrivilege(Privilege.SITE_CONFIGURE_SCAN_CREDENTIALS);
	}

	public boolean canEditScanEngines()
	{
		return hasPrivilege(Privilege.SITE_CONFIGURE_SCAN_ENGINE);
	}
}
