package com.belbeno.nex.system.rbac.privilege;

import java.util.EnumSet;
import java.util.Set;

/**
 * A privilege of a role: what it allows, in which scope, and its name in the XML of a user configuration.
 */
public enum Privilege
{
	GLOBAL_ALL_PRIVILEGE(PrivilegeID.ALL, "AllPrivileges", PrivilegeScope.GLOBAL),
	GLOBAL_MANAGE_SITES(PrivilegeID.MANAGE_SITES, "ManageSites", PrivilegeScope.GLOBAL),
	GLOBAL_MANAGE_SCAN_ENGINES(PrivilegeID.MANAGE_SCAN_ENGINES, "ManageScanEngines", PrivilegeScope.GLOBAL),
	GLOBAL_MANAGE_TAGS(PrivilegeID.MANAGE_TAGS, "ManageTags", PrivilegeScope.GLOBAL),
	GLOBAL_CONFIGURE_SETTINGS(PrivilegeID.CONFIGURE_SETTINGS, "ConfigureGlobalSettings", PrivilegeScope.GLOBAL),
	GLOBAL_MANAGE_REPORT_TEMPLATES(PrivilegeID.MANAGE_REPORT_TEMPLATES, "ManageReportTemplates", PrivilegeScope.GLOBAL),
	GLOBAL_MANAGE_REPORTS(PrivilegeID.MANAGE_REPORTS, "CreateReports", PrivilegeScope.GLOBAL),
	GLOBAL_MANAGE_STATIC_GROUPS(PrivilegeID.MANAGE_STATIC_GROUPS, "ManageAssetGroups", PrivilegeScope.GLOBAL),
	GLOBAL_MANAGE_DYNAMIC_GROUPS(PrivilegeID.MANAGE_DYNAMIC_GROUPS, "ManageDynamicAssetGroups", PrivilegeScope.GLOBAL),
	GLOBAL_MANAGE_POLICIES(PrivilegeID.MANAGE_POLICIES, "ManagePolicies", PrivilegeScope.GLOBAL),
	GLOBAL_MANAGE_SCAN_TEMPLATES(PrivilegeID.MANAGE_SCAN_TEMPLATES, "ManageScanTemplates", PrivilegeScope.GLOBAL),
	GLOBAL_ADD_USERS_TO_REPORT(PrivilegeID.ADD_USERS_TO_REPORT, "AddUsersToReport", PrivilegeScope.GLOBAL),
	GLOBAL_ADD_USERS_TO_GROUP(PrivilegeID.ADD_USERS_TO_GROUP, "AddUsersToGroup", PrivilegeScope.GLOBAL),
	GLOBAL_ADD_USERS_TO_SITE(PrivilegeID.ADD_USERS_TO_SITE, "AddUsersToSite", PrivilegeScope.GLOBAL),
	GLOBAL_TICKET_ASSIGNEE(PrivilegeID.TICKET_ASSIGNEE, "TicketAssignee", PrivilegeScope.GLOBAL),
	GLOBAL_CREATE_TICKETS(PrivilegeID.CREATE_TICKETS, "CreateTickets", PrivilegeScope.GLOBAL),
	GLOBAL_CLOSE_TICKETS(PrivilegeID.CLOSE_TICKETS, "CloseTickets", PrivilegeScope.GLOBAL),
	GLOBAL_RESTRICTED_REPORTS(PrivilegeID.RESTRICTED_REPORTS, "GenerateRestrictedReports", PrivilegeScope.GLOBAL),
	GLOBAL_SUBMIT_VULN_EXCEPTIONS(PrivilegeID.SUBMIT_VULN_EXCEPTIONS, "SubmitVulnExceptions", PrivilegeScope.GLOBAL),
	GLOBAL_APPROVE_VULN_EXCEPTIONS(PrivilegeID.APPROVE_VULN_EXCEPTIONS, "ApproveVulnExceptions", PrivilegeScope.GLOBAL),
	GLOBAL_DELETE_VULN_EXCEPTIONS(PrivilegeID.DELETE_VULN_EXCEPTIONS, "DeleteVulnExceptions", PrivilegeScope.GLOBAL),
	SITE_VIEW(PrivilegeID.VIEW, "ViewAssetData", PrivilegeScope.SITE),
	SITE_CONFIGURE_SETTINGS(PrivilegeID.CONFIGURE_SETTINGS, "ConfigureSiteSettings", PrivilegeScope.SITE),
	SITE_CONFIGURE_TARGETS(PrivilegeID.CONFIGURE_TARGETS, "ConfigureTargets", PrivilegeScope.SITE),
	SITE_CONFIGURE_SCAN_ENGINE(PrivilegeID.CONFIGURE_SCAN_ENGINE, "ConfigureEngines", PrivilegeScope.SITE),
	SITE_CONFIGURE_SCAN_TEMPLATE(PrivilegeID.CONFIGURE_SCAN_TEMPLATE, "ConfigureScanTemplates", PrivilegeScope.SITE),
	SITE_CONFIGURE_SCAN_ALERTS(PrivilegeID.CONFIGURE_SCAN_ALERTS, "ConfigureAlerts", PrivilegeScope.SITE),
	SITE_CONFIGURE_SCAN_CREDENTIALS(PrivilegeID.CONFIGURE_SITE_SCAN_CREDENTIALS, "ConfigureCredentials", PrivilegeScope.SITE),
	SITE_SCHEDULE_SCANS(PrivilegeID.SCHEDULE_SCANS, "ConfigureScheduleScans", PrivilegeScope.SITE),
	SITE_SCAN(PrivilegeID.SCAN, "ManualScans", PrivilegeScope.SITE),
	SITE_PURGE_ASSET_DATA(PrivilegeID.PURGE_ASSET_DATA, "PurgeData", PrivilegeScope.SITE),
	GROUP_VIEW(PrivilegeID.VIEW, "ViewGroupAssetData", PrivilegeScope.GROUP),
	GROUP_CONFIGURE(PrivilegeID.CONFIGURE, "ConfigureAssets", PrivilegeScope.GROUP),
	ASSET_DELETE(PrivilegeID.PURGE_ASSET_DATA, "DeleteAssets", PrivilegeScope.SITE, PrivilegeScope.GROUP),
	/** Viewing asset data, held through a site or an asset group. */
	ASSET_VIEW(PrivilegeID.VIEW, "ViewAssets", PrivilegeScope.SITE, PrivilegeScope.GROUP);

	private final PrivilegeID m_id;
	private final String m_xmlName;
	private final Set<PrivilegeScope> m_scopes;

	private Privilege(PrivilegeID id, String xmlName, PrivilegeScope scope, PrivilegeScope... moreScopes)
	{
		m_id = id;
		m_xmlName = xmlName;
		m_scopes = EnumSet.of(scope, moreScopes);
	}

	/**
	 * @return The privilege that allows the ID in the scope, or {@code null}.
	 */
	public static Privilege getPrivilege(PrivilegeID id, PrivilegeScope scope)
	{
		for (Privilege privilege : values())
		{
			if (privilege.m_id == id && privilege.getScope() == scope)
				return privilege;
		}
		return null;
	}

	public PrivilegeID getID()
	{
		return m_id;
	}

	/**
	 * @return The first scope of the privilege.
	 */
	public PrivilegeScope getScope()
	{
		return m_scopes.iterator().next();
	}

	public String getXMLName()
	{
		return m_xmlName;
	}

	public boolean isGlobalApplicable()
	{
		return m_scopes.contains(PrivilegeScope.GLOBAL);
	}

	public boolean isSiteApplicable()
	{
		return m_scopes.contains(PrivilegeScope.SITE);
	}

	public boolean isAssetGroupApplicable()
	{
		return m_scopes.contains(PrivilegeScope.GROUP);
	}
}
