package com.belbeno.nexpose.nsc.tomcat.tags.userpref;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nex.system.rbac.privilege.GlobalPrivileges;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;
import com.belbeno.usermanage.BaseRole;
import com.belbeno.usermanage.IRole;

import java.io.IOException;
import java.util.Iterator;

/**
 * Exposes silo, admin and per-privilege flags as request attributes.
 */
public class UserPrefAdminPrefs extends NexTagSupport
{
    @Override
    public void doTag() throws IOException
    {
        setup();

        // If user doesn't have a valid security context, skip this tag
        if (!SecurityContextHolderFacade.isAuthenticated()) {
            return;
        }

        // Determine whether the user's context is the default silo
        SiloID siloID = SecurityContextHolderFacade.getSiloID();
        // A null silo ID counts as not the default silo.
        m_request.setAttribute("isDefaultSilo", (siloID != null && siloID.isDefaultSiloID()));

        // Check for User restriction level
        User user = SecurityContextHolderFacade.getUser();
        // The authentication check above is the only guard before getUser() is dereferenced.
        m_request.setAttribute("isSuperUser", user.isSuperUser());
        // isAdmin starts from the user record. The role loop below can only raise it to true and
        // never clears it.
        m_request.setAttribute("isAdmin", user.isAdmin());

        Iterator<IRole> roles = SecurityContextHolderFacade.getPrincipal().getRoles();

        while (roles.hasNext()) {
            IRole secRole = roles.next();

            if (secRole instanceof BaseRole) {
                // A BaseRole grants admin only by this exact name and contributes no privilege
                // attributes.
                if ("nexposeadmin".equals(secRole.getName())) {
                    m_request.setAttribute("isAdmin", true);
                }
            }

            else if (secRole instanceof Role) {
                GlobalPrivileges globalpriv = ((Role)secRole).getGlobalPrivileges();
                SitePrivileges siteprivs = ((Role)secRole).getSitePrivileges();

                // Holding the global all-privilege also marks the user as admin.
                if (globalpriv.hasPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)) {
                    m_request.setAttribute("isAdmin", true);
                }

                // Step through the enum values looking for set privileges and set a request attribute
                // for each one held. We look for both global and site privileges.
                final Privilege[] privs = Privilege.values();
                // Privileges from every Role are merged, and attributes are only ever set to true,
                // so a missing attribute means the privilege is not held. Keys take the form
                // "global.<xml name>" and "site.<xml name>".
                for (Privilege priv : privs) {
                    if (globalpriv.hasPrivilege(priv)) {
                        m_request.setAttribute("global." + priv.getXMLName(), true);
                    }
                    if (siteprivs.hasPrivilege(priv)) {
                        m_request.setAttribute("site." + priv.getXMLName(), true);
                    }
                }
            }
        }
    }
}
