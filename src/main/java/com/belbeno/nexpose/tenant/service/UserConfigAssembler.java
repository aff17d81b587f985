/*
 * Converts a UserConfig into the user, role and silo-access objects used by access control.
 * convert copies identity and account fields into a User, looks up its authenticator by the
 * config's auth source, and decides super-user status. extractRole resolves the role from a
 * predefined id or a role name, or, failing both, builds a custom role from the config's
 * privileges. convertSiloAccess builds the per-silo access record holding the role and the
 * permitted sites and groups. The three methods are independent static conversions that share no
 * state.
 */
package com.belbeno.nexpose.tenant.service;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.auth.AuthenticationSourceID;
import com.belbeno.nex.system.auth.AuthenticatorRepository;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeScope;
import com.belbeno.nex.system.rbac.role.BuiltInRole;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleID;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nex.system.rbac.role.RoleRepository;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nex.system.silo.SiloAccessConfig;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.admin.UserConfig;

import java.sql.SQLException;

public class UserConfigAssembler {
    public static User convert(final UserConfig config, final SiloID siloID, AuthenticatorRepository authenticatorRepository) throws SQLException {
        final User user = new User();
        user.setAuthenticator(authenticatorRepository.getAuthenticator(new AuthenticationSourceID(Integer.valueOf(config.getAuthSource()))));
        user.setUserID(config.getUserID());
        user.setUserName(config.getName());
        user.setFullName(config.getFullName());
        user.setEmail(config.getEmail());
        user.setDisabled(config.isDisabled());
        user.setPassword(config.getPassword());
        user.setSiloCount(config.getSiloCount());
        // Super user requires the global admin role, matched by id or by name, and the default
        // silo. getPreDefRoleID() may be null, for example for a custom-role user.
        user.setSuperUser((BuiltInRole.GLOBAL_ADMIN_ROLE_ID.equals(config.getPreDefRoleID()) || BuiltInRole.GLOBAL_ADMIN_NAME.equals(config.getRoleName())) && siloID.equals(SiloID.DEFAULT_SILO_ID));
        return user;
    }

    public static Role extractRole(final UserConfig config,
                                   final SiloID siloID,
                                   final RoleRepository roleRepository) {
        final RoleID predefinedRoleID = config.getPreDefRoleID();
        // A predefined id wins only when it is present, positive and not the custom-role marker.
        // For example, an id of 0 or CUSTOM_ROLE_ID falls through to the name lookup.
        if ((predefinedRoleID != null) && (predefinedRoleID.getID() > 0) && !predefinedRoleID.equals(BuiltInRole.CUSTOM_ROLE_ID)) {
            return roleRepository.getRole(predefinedRoleID);
        }
        final RoleName roleName = config.getRoleName();
        if (roleName != null) {
            // The id found for the name is passed to getRole as returned, with no check for null
            // or a non-positive value.
            final RoleID roleID = roleRepository.getRoleID(roleName);
            return roleRepository.getRole(roleID);
        }
        final int userID = config.getUserID();
        // With neither an id nor a name, the role is per user, named from the user id. If no
        // stored role has that name (null or non-positive id), CUSTOM_ROLE_ID is used as its id.
        // For user 42, the description reads "Custom role for user 42".
        final RoleName userRoleName = Role.generateUserDefinedCustomRoleName(userID);
        RoleID roleID = roleRepository.getRoleID(userRoleName);
        if (roleID == null || roleID.getID() <= 0) roleID = BuiltInRole.CUSTOM_ROLE_ID;
        // The role is built fresh on every call with silo scope, then filled from the config's
        // global, group and site privileges in that order.
        final Role effectiveRole = new Role(roleID, userRoleName, "CustomUserRole " + userID, true, "Custom role for user " + userID, MultiTenancyScope.SILO);

        for(Privilege privilege : config.getGlobalPrivileges().getPrivileges()) {
            effectiveRole.addGlobalPrivilege(privilege);
        }
        for(Privilege privilege : config.getGroupPrivileges().getPrivileges()) {
            effectiveRole.addGroupPrivilege(privilege);
        }
        for(Privilege privilege : config.getSitePrivileges().getPrivileges()) {
            effectiveRole.addSitePrivilege(privilege);
        }

        return effectiveRole;
    }

    public static SiloAccessConfig convertSiloAccess(final UserConfig config, final SiloID siloID) throws SQLException {
        // A built-in role matching the name is reused; otherwise a role carrying only the name is
        // created, with no repository lookup.
        Role role = BuiltInRole.getBuiltinRole(config.getRoleName());
        if (role == null) {
            role = new Role(config.getRoleName());
        }
        final SiloAccessConfig sac = new SiloAccessConfig(siloID, role);
        // The all-sites flag takes the place of a site list; only when it is unset is each listed
        // site added one by one.
        if (config.isAllDomainObjects(PrivilegeScope.SITE)) {
            sac.setAllSites(true);
        } else {
            for (Integer site : config.getDomainObjects(PrivilegeScope.SITE)) {
                if (site != -1) { // Ignore placeholder values
                    sac.addSite(site);
                }
            }
        }
        // Groups follow the same rule independently of sites, so a config can grant all sites but
        // only specific groups, or the reverse.
        if (config.isAllDomainObjects(PrivilegeScope.GROUP)) {
            sac.setAllGroups(true);
        } else {
            for (Integer group : config.getDomainObjects(PrivilegeScope.GROUP)) {
                if (group != -1) { // Ignore placeholder values
                    sac.addGroup(group);
                }
            }
        }
        return sac;
    }
}
