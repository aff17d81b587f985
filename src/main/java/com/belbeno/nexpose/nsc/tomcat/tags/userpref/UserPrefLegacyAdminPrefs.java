/*
 * Writes an inline script that builds document.nxp.priv with flags for the authenticated
 * principal's admin status and for each global and site privilege held across its roles.
 * Unauthenticated requests produce no output. A base role with the admin role name marks admin. An
 * RBAC role marks admin when it holds the global all-privilege, and it also contributes its
 * privilege flags. Roles of other types are skipped. UserPrefAdminPrefs derives similar flags as
 * request attributes.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.userpref;

import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nex.system.rbac.privilege.GlobalPrivileges;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;
import com.belbeno.usermanage.BaseRole;
import com.belbeno.usermanage.IPrincipal;
import com.belbeno.usermanage.IRole;

import java.io.IOException;
import java.util.Iterator;

@Deprecated
public class UserPrefLegacyAdminPrefs extends NexTagSupport
{
    @Override
    public void doTag() throws IOException
    {
        setup();

        // If user doesn't have a valid security context, skip this tag
        if (!SecurityContextHolderFacade.isAuthenticated()) {
            return;
        }

        IPrincipal user = SecurityContextHolderFacade.getPrincipal();

        // Each object is created only if absent, so values set by earlier scripts on the page are
        // kept.
        m_writer.write("<script type=\"text/javascript\">\n");
        m_writer.write("document.nxp = document.nxp || {};\n");
        m_writer.write("document.nxp.priv = document.nxp.priv || {};\n");
        m_writer.write("document.nxp.priv.site = document.nxp.priv.site || {};\n");

        // This flag is set only in the base-role branch. It stops repeat isAdmin writes when more
        // than one matching base role is seen.
        boolean isAdmin = false;
        Iterator<IRole> roles = user.getRoles();

        while (roles.hasNext()) {
            IRole secRole = roles.next();

            if (secRole instanceof BaseRole) {
                if ("nexposeadmin".equals(secRole.getName())) {
                    if (!isAdmin) {
                        m_writer.write("document.nxp.isAdmin = true;\n");
                    }
                    isAdmin = true;
                }
            }
            else if (secRole instanceof Role) {
                GlobalPrivileges globalpriv = ((Role)secRole).getGlobalPrivileges();

                // This guard skips the write only when a matching base role appeared earlier in
                // the iteration.
                if (!isAdmin && globalpriv.hasPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)) {
                    m_writer.write("document.nxp.isAdmin = true;\n");
                }

                SitePrivileges siteprivs = ((Role)secRole).getSitePrivileges();

                // Step through the enum values looking for set privileges and emit JavaScript for the
                // value of the privilege. We look for both global and site privileges.
                final Privilege[] privs = Privilege.values();
                // Every Privilege constant is checked, and one assignment is emitted per held
                // privilege, keyed by its XML name. Example: a held global privilege with XML name
                // X yields "document.nxp.priv.X = true;".
                for (Privilege priv : privs) {
                    if (globalpriv.hasPrivilege(priv)) {
                        m_writer.write("document.nxp.priv." + priv.getXMLName() + " = true;\n");
                    }
                    if (siteprivs.hasPrivilege(priv)) {
                        m_writer.write("document.nxp.priv.site." + priv.getXMLName() + " = true;\n");
                    }
                }
            }
        }

        // The script is closed and flushed after all roles have been walked.
        m_writer.write("</script>\n");
        m_writer.flush();
    }
}
