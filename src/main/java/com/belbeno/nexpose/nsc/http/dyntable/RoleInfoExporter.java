/*
 * Writes every role from the role service as a five-column DynTable XML document. The roles are
 * copied into a list, sorted by role ID with the custom role pushed to the end, and written with a
 * localized display name and a disabled flag.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.lang.Collections;
import com.belbeno.nex.system.rbac.role.BuiltInRole;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

public class RoleInfoExporter
{
  public void exportRoles(BufferedFormattedWriter out, String tableId, Locale locale) throws IOException {
    out.write("<DynTable>");

    out.write("<MetaData cols=\"5\" id=\"");
    out.writeEscaped(tableId);
    out.write("\">");

    out.write("<Column name=\"Id\" type=\"number\"/>");
    out.write("<Column name=\"roleXID\" type=\"istring\"/>");
    out.write("<Column name=\"Name\" type=\"istring\" />");
    out.write("<Column name=\"Description\" type=\"istring\"/>");
    out.write("<Column name=\"Disable\" type=\"istring\"/>");
    out.write("</MetaData><Data>");

    // Copied into a list so it can be sorted in place.
    List<Role> roles = Collections.listOfAll(NexsharedAvoidUsingMeBeanProvider.getRoleService().getRoles());
    // The custom role is always sorted last.
    java.util.Collections.sort(roles, new Comparator<Role>() {
      @Override
      public int compare(Role role1, Role role2) {
        // Whichever argument is the custom role compares as greater, which moves it behind all
        // others.
        if (role1.getID().equals(BuiltInRole.CUSTOM_ROLE_ID)) {
          return 1;
        }
        if (role2.getID().equals(BuiltInRole.CUSTOM_ROLE_ID)) {
          return -1;
        }
        // All remaining roles keep their natural ID order.
        return role1.getID().compareTo(role2.getID());
      }
    });
    MessageSource messageSource = NexsharedAvoidUsingMeBeanProvider.getMessageSource();
    for (Role r : roles) {
      out.write("\n<tr><td>");
      // The role's numeric ID fills the number-typed Id column.
      out.write(Integer.toString(r.getID().getID()));

      out.write("</td><td>");
      out.writeEscaped(r.getRoleName().getID());

      out.write("</td><td>");
      // The message key is built from the role name; when no message exists for the locale, the
      // role's full name is shown instead.
      String msg = messageSource.getMessage("permissions.role." + r.getRoleName(), null, r.getFullName(), locale);
      out.writeEscaped(msg);

      out.write("</td><td>");
      out.writeEscaped(r.getDescription());

      out.write("</td><td>");
      // The column holds the opposite of the enabled flag: an enabled role shows "N", a disabled
      // one "Y".
      out.write(r.getEnabled() ? "N" : "Y");

      out.write("</td></tr>");

    }
    out.write("</Data></DynTable>");
    out.flush();
  }
}
