/*
 * Converts between API role resources and Role entities in both directions. toRole first widens
 * the resource's own privilege sets with the privileges that the held ones imply, then copies the
 * global, site and group sets onto a role that is always silo-scoped. toResource copies the ID,
 * full name, description and the three privilege sets back into a resource.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.RoleResource;

import org.springframework.web.bind.annotation.RequestBody;

public class RoleResourceAssembler  {


    public Role toRole(@RequestBody RoleResource roleResource) {
        final Role role = new Role();
        // The same non-empty string becomes both the full name and the RoleName; a null or empty
        // name leaves both unset.
        if (null != roleResource.getRoleName() && roleResource.getRoleName().length() > 0) {
            role.setFullName(roleResource.getRoleName());
            role.setName(new RoleName(roleResource.getRoleName()));
        }
        if (null != roleResource.getRoleDesc() && roleResource.getRoleDesc().length() > 0) {
            role.setDescription(roleResource.getRoleDesc());
        }

        // Must run before the copies below, because it adds the implied privileges to the resource
        // itself, which the caller's object keeps afterward.
        addRequiredPrivileges(roleResource);

        roleResource.getGlobalPrivileges().getPrivileges().forEach(role::addGlobalPrivilege);
        roleResource.getSitePrivileges().getPrivileges().forEach(role::addSitePrivilege);
        roleResource.getGroupPrivileges().getPrivileges().forEach(role::addGroupPrivilege);
        // Every role built here is silo-scoped, whatever the resource holds.
        role.setRoleScope(MultiTenancyScope.SILO);

        return role;
    }

    public RoleResource toResource(Role role) {
        final RoleResource resource = new RoleResource();
        // The role must already have an ID, since its numeric value is read directly.
        resource.setRoleID(role.getID().getID());
        resource.setRoleName(role.getFullName());
        resource.setRoleDesc(role.getDescription());

        resource.setGlobalPrivileges(role.getGlobalPrivileges());
        resource.setSitePrivileges(role.getSitePrivileges());
        resource.setGroupPrivileges(role.getGroupPrivileges());

        return resource;
    }

    /**
     * Adds to the resource the site and group privileges that go along with the global and group
     * privileges it already holds, if they are not set yet.
     * 
     * @param roleResource the role resource to complete
     */
    private void addRequiredPrivileges(RoleResource roleResource) {
        if (roleResource.getGlobalPrivileges().hasPrivilege(Privilege.GLOBAL_MANAGE_SITES)) {
            roleResource.getSitePrivileges().addPrivilege(Privilege.SITE_VIEW);
            roleResource.getSitePrivileges().addPrivilege(Privilege.SITE_CONFIGURE_SETTINGS);
            roleResource.getSitePrivileges().addPrivilege(Privilege.SITE_CONFIGURE_TARGETS);
            roleResource.getSitePrivileges().addPrivilege(Privilege.SITE_CONFIGURE_SCAN_ENGINE);
            roleResource.getSitePrivileges().addPrivilege(Privilege.SITE_CONFIGURE_SCAN_TEMPLATE);
            roleResource.getSitePrivileges().addPrivilege(Privilege.SITE_CONFIGURE_SCAN_ALERTS);
            roleResource.getSitePrivileges().addPrivilege(Privilege.SITE_CONFIGURE_SCAN_CREDENTIALS);
            roleResource.getSitePrivileges().addPrivilege(Privilege.SITE_SCHEDULE_SCANS);
            roleResource.getSitePrivileges().addPrivilege(Privilege.SITE_SCAN);
            roleResource.getSitePrivileges().addPrivilege(Privilege.SITE_PURGE_ASSET_DATA);
        }
		
        if (roleResource.getGlobalPrivileges().hasPrivilege(Privilege.GLOBAL_MANAGE_TAGS)) {
            roleResource.getSitePrivileges().addPrivilege(Privilege.SITE_VIEW);
        }

        // Order matters: this block adds GLOBAL_MANAGE_STATIC_GROUPS, which the next check then
        // sees, and GROUP_CONFIGURE is handled last. For example, a resource holding only
        // GLOBAL_MANAGE_DYNAMIC_GROUPS ends with SITE_VIEW, GLOBAL_MANAGE_STATIC_GROUPS,
        // GROUP_VIEW and GROUP_CONFIGURE.
        if (roleResource.getGlobalPrivileges().hasPrivilege(Privilege.GLOBAL_MANAGE_DYNAMIC_GROUPS)) {
            roleResource.getSitePrivileges().addPrivilege(Privilege.SITE_VIEW);
            roleResource.getGlobalPrivileges().addPrivilege(Privilege.GLOBAL_MANAGE_STATIC_GROUPS);
            roleResource.getGroupPrivileges().addPrivilege(Privilege.GROUP_VIEW);
            roleResource.getGroupPrivileges().addPrivilege(Privilege.GROUP_CONFIGURE);
        }
        if (roleResource.getGlobalPrivileges().hasPrivilege(Privilege.GLOBAL_MANAGE_STATIC_GROUPS)) {
            roleResource.getGroupPrivileges().addPrivilege(Privilege.GROUP_VIEW);
            roleResource.getGroupPrivileges().addPrivilege(Privilege.GROUP_CONFIGURE);
        }
        // Any role that can configure groups is also given GROUP_VIEW, including one that held
        // GROUP_CONFIGURE directly.
        if (roleResource.getGroupPrivileges().hasPrivilege(Privilege.GROUP_CONFIGURE)) {
            roleResource.getGroupPrivileges().addPrivilege(Privilege.GROUP_VIEW);
        }
    }
}
