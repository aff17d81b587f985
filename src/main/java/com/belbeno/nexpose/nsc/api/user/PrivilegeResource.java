/*
 * Maps the public API names of permissions onto internal Privilege constants, grouped as global,
 * asset group and site permissions. The wire name is derived from each constant's own name, and
 * JSON writing, JSON reading, toString and the lookups all go through that one derived name. The
 * lookups scan every constant in declaration order and return null rather than throwing when
 * nothing matches.
 */
package com.belbeno.nexpose.nsc.api.user;

import static com.belbeno.nex.system.rbac.privilege.Privilege.*;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.belbeno.contracts.Contracts;
import com.belbeno.nex.system.rbac.privilege.Privilege;

public enum PrivilegeResource {
    // Global Permissions
    ALL_PERMISSIONS(GLOBAL_ALL_PRIVILEGE),
    CREATE_REPORTS(GLOBAL_MANAGE_REPORTS),
    CONFIGURE_GLOBAL_SETTINGS(GLOBAL_CONFIGURE_SETTINGS),
    MANAGE_SITES(GLOBAL_MANAGE_SITES),
    MANAGE_TAGS(GLOBAL_MANAGE_TAGS),
    MANAGE_STATIC_ASSET_GROUPS(GLOBAL_MANAGE_STATIC_GROUPS),
    MANAGE_DYNAMIC_ASSET_GROUPS(GLOBAL_MANAGE_DYNAMIC_GROUPS),
    MANAGE_SCAN_TEMPLATES(GLOBAL_MANAGE_SCAN_TEMPLATES),
    MANAGE_REPORT_TEMPLATES(GLOBAL_MANAGE_REPORT_TEMPLATES),
    MANAGE_SCAN_ENGINES(GLOBAL_MANAGE_SCAN_ENGINES),
    SUBMIT_VULNERABILITY_EXCEPTIONS(GLOBAL_SUBMIT_VULN_EXCEPTIONS),
    APPROVE_VULNERABILITY_EXCEPTIONS(GLOBAL_APPROVE_VULN_EXCEPTIONS),
    DELETE_VULNERABILITY_EXCEPTIONS(GLOBAL_DELETE_VULN_EXCEPTIONS),
    CREATE_TICKETS(GLOBAL_CREATE_TICKETS),
    CLOSE_TICKETS(GLOBAL_CLOSE_TICKETS),
    ASSIGN_TICKET_ASSIGNEE(GLOBAL_TICKET_ASSIGNEE),
    MANAGE_SITE_ACCESS(GLOBAL_ADD_USERS_TO_SITE),
    MANAGE_ASSET_GROUP_ACCESS(GLOBAL_ADD_USERS_TO_GROUP),
    MANAGE_REPORT_ACCESS(GLOBAL_ADD_USERS_TO_REPORT),
    USE_RESTRICTED_REPORT_SECTIONS(GLOBAL_RESTRICTED_REPORTS),
    MANAGE_POLICIES(GLOBAL_MANAGE_POLICIES),

    // Asset Group Permissions
    VIEW_ASSET_GROUP_ASSET_DATA(GROUP_VIEW),
    MANAGE_ASSET_GROUP_ASSETS(GROUP_CONFIGURE),

    // Site Permissions
    VIEW_SITE_ASSET_DATA(SITE_VIEW),
    SPECIFY_SITE_METADATA(SITE_CONFIGURE_SETTINGS),
    PURGE_SITE_ASSET_DATA(SITE_PURGE_ASSET_DATA),
    SPECIFY_SCAN_TARGETS(SITE_CONFIGURE_TARGETS),
    ASSIGN_SCAN_ENGINE(SITE_CONFIGURE_SCAN_ENGINE),
    ASSIGN_SCAN_TEMPLATE(SITE_CONFIGURE_SCAN_TEMPLATE),
    MANAGE_SITE_CREDENTIALS(SITE_CONFIGURE_SCAN_CREDENTIALS),
    /**
     * The wire name is derived from this constant's spelling, so it is served as
     * "manage-scan-alerets"; renaming the constant changes the API value clients must send.
     */
    MANAGE_SCAN_ALERETS(SITE_CONFIGURE_SCAN_ALERTS),
    SCHEDULE_AUTOMATIC_SCANS(SITE_SCHEDULE_SCANS),
    START_UNSCHEDULED_SCANS(SITE_SCAN);

    private Privilege m_privilege;

    public Privilege getPrivilege() {
        return m_privilege;
    }

    @JsonValue
    public String getName() {
        // Replaces underscores with hyphens and lowercases the result: MANAGE_SCAN_TEMPLATES
        // becomes "manage-scan-templates".
        return name().replace("_", "-").toLowerCase();
    }

    /**
     * Returns the first constant whose Privilege equals the argument, or null if none does. If two
     * constants ever shared a Privilege, only the earlier one could be found.
     */
    public static PrivilegeResource fromPrivilege(Privilege privilege) {
        for (PrivilegeResource resource : values()) {
            if (resource.getPrivilege().equals(privilege)) {
                return resource;
            }
        }

        return null;
    }

    @JsonCreator
    public static PrivilegeResource fromString(String name) {
        for (PrivilegeResource permission : values()) {
            if (permission.getName().equals(name)) {
                return permission;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return getName();
    }

    PrivilegeResource(Privilege privilege) {
        // Every constant must name a non-null Privilege, because fromPrivilege and the controller
        // call getPrivilege() without checking for null.
        m_privilege = Contracts.nonNullValue(privilege, "privilege");
    }
}
