/*
 * Writes a six-column DynTable of users with their ID, login name, full name, admin flag, role ID
 * and role name. export lists either the users without all-group scope or the users without
 * all-site scope and writes one row each through handleNexposeUser. With a null writer it writes
 * nothing and returns normally, and the finally block flushes even when writing fails.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.user.AppUserSummary;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.user.UserService;

import java.io.IOException;
import java.util.Collection;

/**
 * Extremely basic model that lists the user ids, names and administrator status
 */
public class UserSynopsisExporter
{
    public void export(BufferedFormattedWriter writer, String context, boolean groupScope)
            throws IOException
    {
        // The service is fetched before the null check, so it is looked up even when nothing is
        // written.
        UserService userService = NexsharedAvoidUsingMeBeanProvider.getUserService();

        if(writer != null) {
            try {
                writer.write("<DynTable>");

                // Tell the client the model info, basically column metadata, the id for the bean, and the number of columns for centering (column span)
                writer.write("<MetaData cols=\"6\" id=\"");
                // The context is escaped because it sits inside the quoted id attribute, and cols
                // matches the six Column elements and the six cells per row.
                writer.writeEscaped(context);
                writer.write("\">");

                // Column definitions
                writer.write("<Column name=\"User ID\" type=\"number\" hidden=\"true\"/>");
                writer.write("<Column name=\"User Name\" type=\"istring\"/>");
                writer.write("<Column name=\"Full Name\" type=\"istring\"/>");
                writer.write("<Column name=\"Administrator\" type=\"number\"/>");
                writer.write("<Column name=\"Role ID\" type=\"number\"/>");
                writer.write("<Column name=\"User Role\" type=\"istring\"/>");
                writer.write("</MetaData>");
                writer.write("<Data>");

                Collection<AppUserSummary> users;
                // groupScope true lists users lacking all-group scope, and false lists users
                // lacking all-site scope.
                if (groupScope)
                    users = userService.getUsersWithoutAllGroupScope();
                else
                    users = userService.getUsersWithoutAllSiteScope();

                for (AppUserSummary user : users)
                    handleNexposeUser(writer, user);

                writer.write("</Data>");
                writer.write("</DynTable>");
            }
            finally {
                // Flushing in finally pushes out whatever was written even if a row throws, though
                // an exception from flush itself would replace the earlier one.
                writer.flush();
            }
        }
    }

    public void handleNexposeUser(BufferedFormattedWriter writer, AppUserSummary user) throws IOException
    {
        // The provider is fetched for every row, and its current silo id is read twice, once for
        // the admin flag and once for the role.
        ISiloIDProvider siloIDProvider = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider();
        writer.write("\n<tr>");
        writer.write("<td>");
        writer.write( Integer.toString((Integer)user.getUserID().getID()) );
        writer.write("</td><td>");
        writer.writeEscaped( user.getLoginName() );
        writer.write("</td><td>");
        writer.writeEscaped( user.getFullName() );
        writer.write("</td><td>");
        // Only silo admin status counts here; the super-user check used by the admin exporter is
        // absent.
        writer.write( user.isAdmin(siloIDProvider.getID()) ? "1" : "0");
        writer.write("</td><td>");
        // The role comes from the user's access configuration for the current silo, and its ID is
        // cast to Integer.
        Role role = user.getSiloAccessConfig(siloIDProvider.getID()).getRole();
        writer.write(Integer.toString((Integer)role.getID().getID()));
        writer.write("</td><td>");
        String roleName = role.getFullName();
        // A null role name leaves the cell empty, and a non-null name of a user-defined custom
        // role is replaced by the fixed label "Custom Role".
        if(roleName != null) {
            if(role.isUserDefinedCustom()) {
                roleName = "Custom Role";
            }
            writer.writeEscaped(roleName);
        }
        writer.write("</td>");
        writer.write("</tr>");
    }

}
