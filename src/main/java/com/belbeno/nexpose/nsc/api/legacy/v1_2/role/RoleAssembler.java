/*
 * Translates roles both ways between the domain Role model and the XML role types of this API.
 * Outbound, getRoleDTO copies identity, scope and text fields. It then turns each of the three
 * domain privilege sets into a DTO group that holds one enabled flag per known privilege, and
 * convertToRoleDTO applies this across a collection. Inbound, both public convertToRole overloads
 * start from a new Role and hand it to the private convertToRole, which copies fields and adds one
 * privilege for each enabled flag. The two directions share one flag-to-privilege pairing and must
 * be edited together.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nex.system.rbac.privilege.GroupPrivileges;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleID;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.AssetGroupPrivileges;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.AssetGroupPrivileges.ConfigureAssets;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.AddUsersToGroup;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.AddUsersToReport;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.AddUsersToSite;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.ApproveVulnExceptions;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.CloseTickets;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.ConfigureGlobalSettings;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.CreateReports;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.CreateTickets;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.DeleteVulnExceptions;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.GenerateRestrictedReports;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.ManageAssetGroups;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.ManageDynamicAssetGroups;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.ManagePolicies;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.ManageReportTemplates;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.ManageScanEngines;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.ManageScanTemplates;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.ManageSites;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.ManageTags;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.SubmitVulnExceptions;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.GlobalPrivileges.TicketAssignee;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.SitePrivileges;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.SitePrivileges.ConfigureAlerts;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.SitePrivileges.ConfigureCredentials;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.SitePrivileges.ConfigureEngines;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.SitePrivileges.ConfigureScanTemplates;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.SitePrivileges.ConfigureScheduleScans;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.SitePrivileges.ConfigureSiteSettings;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.SitePrivileges.ConfigureTargets;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.SitePrivileges.ManualScans;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.role.RoleType.SitePrivileges.PurgeData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps no fields, so no call depends on or changes anything left by an earlier call.
 */
public class RoleAssembler {
	
	/**
	 * Builds one DTO per role in the collection's iteration order; an empty collection gives an
	 * empty list.
	 */
	public List<RoleIDType> convertToRoleDTO(Collection<Role> roles){
		// A null collection is rejected up front rather than treated as empty.
		if(roles == null) {
			throw new IllegalArgumentException("The Roles can not be null");
		}
		
		List<RoleIDType> roleDTOs = new ArrayList<>();
		// Each element goes through getRoleDTO, so its null checks apply per role; the first
		// failing element throws and no partial list is returned.
		for(Role role : roles) {
			roleDTOs.add(this.getRoleDTO(role));
		}
		
		return roleDTOs;
	}
	
	/**
	 * Used when the incoming type names an existing role, so the result carries that role's ID.
	 */
	public Role convertToRole(RoleIDType arg) {
		Role ret = new Role();
		// The ID is set before the shared copy runs, and the private overload neither sets nor
		// clears it.
		ret.setID(new RoleID(arg.getRoleID()));
		// RoleIDType is passed where a RoleType is expected, so one field and privilege copy
		// serves both overloads; the Role returned is the same object passed in.
		ret = convertToRole(ret, arg);
		return ret;
	}
	
	/**
	 * Leaves the ID unset, as for a role that does not exist yet; RoleCreateHandler converts
	 * incoming roles through this overload.
	 */
	public Role convertToRole(RoleType arg) {
		Role ret = new Role();
		ret = convertToRole(ret, arg);
		return ret;
	}
	
	/**
	 * Fills a RoleIDType from a Role, including its ID, so the result identifies an existing role.
	 * Every flag of every privilege group is set, true or false, so the DTO never leaves a flag
	 * element absent.
	 */
	public RoleIDType getRoleDTO(Role role) {
		if(role == null){
			throw new IllegalArgumentException("The role configuration can not be null");
		}

		RoleIDType roleDTO = new RoleIDType();
		// The ID and name wrappers expose their values through getID; these casts fix them to
		// Integer and String, and a wrapped value of another type fails here with
		// ClassCastException.
		roleDTO.setRoleID((Integer)role.getID().getID());
		roleDTO.setName((String)role.getRoleName().getID());
		// The domain scope and the API scope are separate types; the value crosses by its toString
		// text, which the API type's lookup must accept.
		roleDTO.setScope(MultiTenancyScope.getMultiTenancyScope(role.getRoleScope().toString()));
		roleDTO.setFullName(role.getFullName());
		roleDTO.setDescription(role.getDescription());
		roleDTO.setEnabled(role.getEnabled());
		// Each privilege group is converted by its own helper, and each helper throws
		// IllegalArgumentException if the role holds a null set for that group.
		roleDTO.setGlobalPrivileges(this.convertToGlobalDTOPrivileges(role.getGlobalPrivileges()));
		roleDTO.setSitePrivileges(this.convertToSiteDTOPrivileges(role.getSitePrivileges()));
		roleDTO.setAssetGroupPrivileges(this.convertToDTOAssetGroupPrivileges(role.getGroupPrivileges()));
	
		return roleDTO;
	}
	
	/**
	 * Produces a GlobalPrivileges DTO with all 20 flags set from the domain set, one new flag
	 * object per privilege. Some names differ between the sides: CreateReports reads
	 * GLOBAL_MANAGE_REPORTS, ManageAssetGroups reads GLOBAL_MANAGE_STATIC_GROUPS and
	 * GenerateRestrictedReports reads GLOBAL_RESTRICTED_REPORTS. Any pairing added or changed here
	 * needs the matching check in the private convertToRole, or that privilege is lost when the
	 * role comes back in.
	 */
	private GlobalPrivileges convertToGlobalDTOPrivileges(com.belbeno.nex.system.rbac.privilege.GlobalPrivileges globalPrivileges) {
		// A null global set is an error here, not an empty set; the site and group helpers below
		// keep the same rule.
		if(globalPrivileges == null) {
			throw new IllegalArgumentException("Global privileges set cannot be null");
		}
			
		// Because every flag is set on this fresh DTO, a privilege missing from the set shows as
		// enabled=false rather than as an absent element.
		GlobalPrivileges globalPrivilegesDTO = new GlobalPrivileges();
		
		// Example: when hasPrivilege reports only GLOBAL_MANAGE_REPORTS, createReports gets
		// enabled=true and the other 19 flags get enabled=false.
		CreateReports createReports = new CreateReports();
		createReports.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_REPORTS));
		globalPrivilegesDTO.setCreateReports(createReports);
		
		ManagePolicies managePolicies = new ManagePolicies();
		managePolicies.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_POLICIES));
		globalPrivilegesDTO.setManagePolicies(managePolicies);
			
		ManageTags manageTags = new ManageTags();
		manageTags.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_TAGS));
		globalPrivilegesDTO.setManageTags(manageTags);
		
		ConfigureGlobalSettings configureGlobalSettings = new ConfigureGlobalSettings();
		configureGlobalSettings.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_CONFIGURE_SETTINGS));
		globalPrivilegesDTO.setConfigureGlobalSettings(configureGlobalSettings);
		
		ManageSites manageSites = new ManageSites();
		manageSites.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_SITES));
		globalPrivilegesDTO.setManageSites(manageSites);
		
		ManageAssetGroups manageAssetGroups = new ManageAssetGroups();
		manageAssetGroups.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_STATIC_GROUPS));
		globalPrivilegesDTO.setManageAssetGroups(manageAssetGroups);
		
		ManageDynamicAssetGroups manageDynamicAssetGroups = new ManageDynamicAssetGroups();
		manageDynamicAssetGroups.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_DYNAMIC_GROUPS));
		globalPrivilegesDTO.setManageDynamicAssetGroups(manageDynamicAssetGroups);
		
		ManageScanTemplates manageScanTemplates = new ManageScanTemplates();
		manageScanTemplates.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_SCAN_TEMPLATES));
		globalPrivilegesDTO.setManageScanTemplates(manageScanTemplates);
		
		ManageReportTemplates manageReportTemplates = new ManageReportTemplates();
		manageReportTemplates.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_REPORT_TEMPLATES));
		globalPrivilegesDTO.setManageReportTemplates(manageReportTemplates);
		
		ManageScanEngines manageScanEngines = new ManageScanEngines();
		manageScanEngines.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_SCAN_ENGINES));
		globalPrivilegesDTO.setManageScanEngines(manageScanEngines);
	
		SubmitVulnExceptions submitVulnExceptions = new SubmitVulnExceptions();
		submitVulnExceptions.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_SUBMIT_VULN_EXCEPTIONS));
		globalPrivilegesDTO.setSubmitVulnExceptions(submitVulnExceptions);
		
		ApproveVulnExceptions approveVulnExceptions = new ApproveVulnExceptions();
		approveVulnExceptions.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_APPROVE_VULN_EXCEPTIONS));
		globalPrivilegesDTO.setApproveVulnExceptions(approveVulnExceptions);
		
		DeleteVulnExceptions DeleteVulnExceptions = new DeleteVulnExceptions();
		DeleteVulnExceptions.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_DELETE_VULN_EXCEPTIONS));
		globalPrivilegesDTO.setDeleteVulnExceptions(DeleteVulnExceptions);
		
		CreateTickets createTickets = new CreateTickets();
		createTickets.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_CREATE_TICKETS));
		globalPrivilegesDTO.setCreateTickets(createTickets);
		
		CloseTickets closeTickets = new CloseTickets();
		closeTickets.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_CLOSE_TICKETS));
		globalPrivilegesDTO.setCloseTickets(closeTickets);
		
		TicketAssignee ticketAssignee = new TicketAssignee();
		ticketAssignee.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_TICKET_ASSIGNEE));
		globalPrivilegesDTO.setTicketAssignee(ticketAssignee);
		
		AddUsersToGroup addUsersToGroup = new AddUsersToGroup();
		addUsersToGroup.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_ADD_USERS_TO_GROUP));
		globalPrivilegesDTO.setAddUsersToGroup(addUsersToGroup);
		
		AddUsersToSite addUsersToSite = new AddUsersToSite();
		addUsersToSite.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_ADD_USERS_TO_SITE));
		globalPrivilegesDTO.setAddUsersToSite(addUsersToSite);
		
		GenerateRestrictedReports generateRestrictedReports = new GenerateRestrictedReports();
		generateRestrictedReports.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_RESTRICTED_REPORTS));
		globalPrivilegesDTO.setGenerateRestrictedReports(generateRestrictedReports);
		
		AddUsersToReport addUsersToReport = new AddUsersToReport();
		addUsersToReport.setEnabled(globalPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_ADD_USERS_TO_REPORT));
		globalPrivilegesDTO.setAddUsersToReport(addUsersToReport);
		
		return globalPrivilegesDTO;
	}
	
	/**
	 * Produces a SitePrivileges DTO with all 10 flags set from the domain site set.
	 * ConfigureAlerts reads SITE_CONFIGURE_SCAN_ALERTS, ManualScans reads SITE_SCAN and
	 * ViewAssetData reads SITE_VIEW; each pairing must match the reverse check in the private
	 * convertToRole.
	 */
	private SitePrivileges convertToSiteDTOPrivileges(com.belbeno.nex.system.rbac.privilege.SitePrivileges sitePrivileges) {
		if(sitePrivileges == null) {
			throw new IllegalArgumentException("Site privileges cannot be null");
		}
	
		SitePrivileges sitePrivilegesDTO = new SitePrivileges();
		
		ConfigureAlerts alerts = new ConfigureAlerts();
		alerts.setEnabled(sitePrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_SCAN_ALERTS));
		sitePrivilegesDTO.setConfigureAlerts(alerts);
		
		ConfigureCredentials configureCredentials = new ConfigureCredentials();
		configureCredentials.setEnabled(sitePrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_SCAN_CREDENTIALS));	
		sitePrivilegesDTO.setConfigureCredentials(configureCredentials);
		
		ConfigureEngines configureEngines = new ConfigureEngines();
		configureEngines.setEnabled(sitePrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_SCAN_ENGINE));
		sitePrivilegesDTO.setConfigureEngines(configureEngines);
		
		ConfigureScanTemplates configureScanTemplates = new ConfigureScanTemplates();
		configureScanTemplates.setEnabled(sitePrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_SCAN_TEMPLATE));
		sitePrivilegesDTO.setConfigureScanTemplates(configureScanTemplates);
		
		ConfigureScheduleScans configureScheduleScan = new ConfigureScheduleScans();
		configureScheduleScan.setEnabled(sitePrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_SCHEDULE_SCANS));
		sitePrivilegesDTO.setConfigureScheduleScans(configureScheduleScan);
		
		ConfigureSiteSettings configureSiteSettings = new ConfigureSiteSettings();
		configureSiteSettings.setEnabled(sitePrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_SETTINGS));
		sitePrivilegesDTO.setConfigureSiteSettings(configureSiteSettings);
		
		ConfigureTargets configureTargets = new ConfigureTargets();
		configureTargets.setEnabled(sitePrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_TARGETS));
		sitePrivilegesDTO.setConfigureTargets(configureTargets);
		
		ManualScans manualScans = new ManualScans();
		manualScans.setEnabled(sitePrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_SCAN));
		sitePrivilegesDTO.setManualScans(manualScans);
		
		PurgeData purgeData = new PurgeData();
		purgeData.setEnabled(sitePrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_PURGE_ASSET_DATA));
		sitePrivilegesDTO.setPurgeData(purgeData);
		
		// SitePrivileges and AssetGroupPrivileges each have their own nested ViewAssetData, so
		// neither is imported and each is named through its outer class.
		SitePrivileges.ViewAssetData viewAssetData = new SitePrivileges.ViewAssetData();
		viewAssetData.setEnabled(sitePrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_VIEW));
		sitePrivilegesDTO.setViewAssetData(viewAssetData);
		
		return sitePrivilegesDTO;
	}
	
	/**
	 * Produces the asset-group DTO with its two flags: ConfigureAssets from GROUP_CONFIGURE and
	 * ViewAssetData from GROUP_VIEW.
	 */
	private AssetGroupPrivileges convertToDTOAssetGroupPrivileges(GroupPrivileges assetGroupPrivileges) {
		if(assetGroupPrivileges == null) {
			throw new IllegalArgumentException("Asset group privileges cannot be null");
		}
		
		AssetGroupPrivileges assetGroupPrivilegesDTO = new AssetGroupPrivileges();
		
		ConfigureAssets configureAssets = new ConfigureAssets();
		configureAssets.setEnabled(assetGroupPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GROUP_CONFIGURE));
		assetGroupPrivilegesDTO.setConfigureAssets(configureAssets);
		
		AssetGroupPrivileges.ViewAssetData viewAssetData = new AssetGroupPrivileges.ViewAssetData();
		viewAssetData.setEnabled(assetGroupPrivileges.hasPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GROUP_VIEW));
		assetGroupPrivilegesDTO.setViewAssetData(viewAssetData);
		
		return assetGroupPrivilegesDTO;
	}
	
	/**
	 * Shared by both public convertToRole overloads. It copies name, full name, scope, enabled
	 * state and description from arg onto ret, then adds one privilege for each flag whose enabled
	 * value is true. It only adds, so a disabled flag never removes a privilege ret already held,
	 * and the ID is left untouched. arg must carry a scope, all three privilege groups and every
	 * flag element inside them, as each is read without a null check.
	 */
	private Role convertToRole(Role ret, RoleType arg) {
		if(ret == null) {
			throw new IllegalArgumentException("Role cannot be null");
		}
		
		if(arg == null) {
			throw new IllegalArgumentException("Role type cannot be null");
		}
		
		ret.setFullName(arg.getFullName());
		ret.setName(new RoleName(arg.getName()));
		// The API scope crosses to the domain scope type by its toString text, the reverse of the
		// conversion in getRoleDTO.
		ret.setRoleScope(com.belbeno.nex.system.silo.MultiTenancyScope.getMultiTenancyScope(arg.getScope().toString()));
		ret.setEnabled(arg.isEnabled());
		ret.setDescription(arg.getDescription());
		
		// Example: if only createReports and manualScans are enabled, ret gains
		// GLOBAL_MANAGE_REPORTS as a global privilege, SITE_SCAN as a site privilege and no group
		// privilege.
		GlobalPrivileges globalPrivileges = arg.getGlobalPrivileges();
		SitePrivileges sitePrivileges = arg.getSitePrivileges();
		AssetGroupPrivileges assetGroupPrivileges = arg.getAssetGroupPrivileges();
		
		// Global flags become privileges through addGlobalPrivilege; these checks run in a
		// different order from the outbound helper, but each of the 20 flags is checked exactly
		// once.
		if(globalPrivileges.getCreateReports().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_REPORTS);
		}
		
		if(globalPrivileges.getConfigureGlobalSettings().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_CONFIGURE_SETTINGS);
		}
		
		if(globalPrivileges.getManageSites().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_SITES);
		}
		
		if(globalPrivileges.getManageAssetGroups().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_STATIC_GROUPS);
		}

		if(globalPrivileges.getManageScanTemplates().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_SCAN_TEMPLATES);
		}
		
		if(globalPrivileges.getManageReportTemplates().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_REPORT_TEMPLATES);
		}
		
		if(globalPrivileges.getManageScanEngines().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_SCAN_ENGINES);
		}
		
		if(globalPrivileges.getSubmitVulnExceptions().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_SUBMIT_VULN_EXCEPTIONS);
		}
		
		if(globalPrivileges.getApproveVulnExceptions().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_APPROVE_VULN_EXCEPTIONS);
		}
		
		if(globalPrivileges.getDeleteVulnExceptions().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_DELETE_VULN_EXCEPTIONS);
		}
		
		if(globalPrivileges.getCreateTickets().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_CREATE_TICKETS);
		}
		
		if(globalPrivileges.getCloseTickets().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_CLOSE_TICKETS);
		}
		
		if(globalPrivileges.getTicketAssignee().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_TICKET_ASSIGNEE);
		}
		
		if(globalPrivileges.getAddUsersToGroup().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_ADD_USERS_TO_GROUP);
		}
		
		if(globalPrivileges.getAddUsersToSite().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_ADD_USERS_TO_SITE);
		}
		
		if(globalPrivileges.getGenerateRestrictedReports().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_RESTRICTED_REPORTS);
		}
		
		if(globalPrivileges.getAddUsersToReport().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_ADD_USERS_TO_REPORT);
		}
		
		if(globalPrivileges.getManageDynamicAssetGroups().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_DYNAMIC_GROUPS);
		}
		
		if(globalPrivileges.getManagePolicies().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_POLICIES);
		}
		
		if(globalPrivileges.getManageTags().isEnabled()) {
			ret.addGlobalPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_MANAGE_TAGS);
		}
		
		// Site flags go through addSitePrivilege; all 10 are checked, with the same pairings as
		// convertToSiteDTOPrivileges.
		if(sitePrivileges.getViewAssetData().isEnabled()) {
			ret.addSitePrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_VIEW);
		}
		
		if(sitePrivileges.getConfigureSiteSettings().isEnabled()) {
			ret.addSitePrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_SETTINGS);
		}
		
		if(sitePrivileges.getConfigureTargets().isEnabled()) {
			ret.addSitePrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_TARGETS);
		}
		
		if(sitePrivileges.getConfigureEngines().isEnabled()) {
			ret.addSitePrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_SCAN_ENGINE);
		}
		
		if(sitePrivileges.getConfigureScanTemplates().isEnabled()) {
			ret.addSitePrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_SCAN_TEMPLATE);
		}
		
		if(sitePrivileges.getConfigureAlerts().isEnabled()) {
			ret.addSitePrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_SCAN_ALERTS);
		}
		
		if(sitePrivileges.getConfigureCredentials().isEnabled()) {
			ret.addSitePrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_CONFIGURE_SCAN_CREDENTIALS);
		}
		
		if(sitePrivileges.getConfigureScheduleScans().isEnabled()) {
			ret.addSitePrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_SCHEDULE_SCANS);
		}
		
		if(sitePrivileges.getManualScans().isEnabled()) {
			ret.addSitePrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_SCAN);
		}
		
		if(sitePrivileges.getPurgeData().isEnabled()) {
			ret.addSitePrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.SITE_PURGE_ASSET_DATA);
		}
		
		// The two asset-group flags go through addGroupPrivilege, matching
		// convertToDTOAssetGroupPrivileges.
		if(assetGroupPrivileges.getViewAssetData().isEnabled()) {
			ret.addGroupPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GROUP_VIEW);
		}
		
		if(assetGroupPrivileges.getConfigureAssets().isEnabled()) {
			ret.addGroupPrivilege(com.belbeno.nex.system.rbac.privilege.Privilege.GROUP_CONFIGURE);
		}
		
		// Returns the same instance it was given, now filled, which the public overloads pass back
		// to their callers.
		return ret;
	}
}
