package com.belbeno.document.user;

import java.util.Objects;

/**
 * A right of a user.
 */
public class Role
{
    public enum RoleName
    {
        VIEW_SITE,
        VIEW_ASSET_GROUP,
        ALL,
        MANAGE_SITES,
        MANAGE_SCAN_ENGINES,
        MANAGE_TAGS,
        CONFIGURE_SETTINGS,
        MANAGE_REPORT_TEMPLATES,
        MANAGE_REPORTS,
        MANAGE_STATIC_GROUPS,
        MANAGE_DYNAMIC_GROUPS,
        MANAGE_POLICIES,
        MANAGE_SCAN_TEMPLATES,
        ADD_USERS_TO_REPORT,
        ADD_USERS_TO_GROUP,
        ADD_USERS_TO_SITE,
        TICKET_ASSIGNEE,
        CREATE_TICKETS,
        CLOSE_TICKETS,
        RESTRICTED_REPORTS,
        SUBMIT_VULN_EXCEPTIONS,
        APPROVE_VULN_EXCEPTIONS,
        DELETE_VULN_EXCEPTIONS,
        CONFIGURE_TARGETS,
        SCAN,
        SCHEDULE_SCANS,
        PURGE_ASSET_DATA,
        CONFIGURE_SITE_SCAN_CREDENTIALS,
        CONFIGURE_SCAN_ENGINE,
        CONFIGURE_SCAN_TEMPLATE,
        CONFIGURE_SCAN_ALERTS;

        /**
         * Returns the constant of the name.
         *
         * @throws IllegalArgumentException When there is none.
         */
        public static RoleName fromValue(String value)
        {
            return valueOf(value);
        }

        public String value()
        {
            return name();
        }
    }

    private RoleName m_roleName;

    public RoleName getRoleName()
    {
        return m_roleName;
    }

    public void setRoleName(RoleName roleName)
    {
        m_roleName = roleName;
    }

    public Role withRoleName(RoleName roleName)
    {
        m_roleName = roleName;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        Role other = (Role)object;
        return Objects.equals(m_roleName, other.m_roleName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_roleName);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "roleName=" + m_roleName + "]";
    }
}
