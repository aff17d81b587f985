/*
 * Writes the user administration table as a DynTable with one row for each user summary from the
 * user service. There are 15 columns, or 16 when two-factor authentication is enabled in the NSC
 * configuration. handleUserSynopsis looks up the message source, product name, user manager, silo
 * id and services once per call. It then writes each user's cells in the same order as the Column
 * declarations in export. Checked failures in any row become RuntimeExceptions that stop the
 * listing.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.user.AppUserSummary;
import com.belbeno.nexpose.admin.PasswordPolicyService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.password.PasswordExpirationTime;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.usermanage.IUserManager;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.springframework.context.MessageSource;

/**
 * Exports user synopsis using the dynamic table mechanism.
 */
public class UserAdminSynopsisExporter
{
    /**
     * Non-null after construction; it is used only to localize the product-user label in the
     * Authenticator cell.
     */
    private Locale m_locale;
    /**
     * Pattern for the password expiration cell, with a 12-hour clock and AM/PM marker;
     * SimpleDateFormat built from a pattern alone uses the default locale, not m_locale.
     */
    private String m_dateFormat = "MM/dd/yyyy hh:mm a";

    public UserAdminSynopsisExporter(Locale locale)
    {
        m_locale = Objects.requireNonNull(locale, "The locale must not be null.");
    }

    public void export(BufferedFormattedWriter w, String context)
            throws IOException, SQLException, UserServiceException
    {
        // determine if two factor authentication is enabled in the NSC configuration
        boolean useTwoFactor = NSC.getConfig().getTwoFactorAuthentication();

        // The two-factor flag read above decides both the column count and the extra Column
        // element, and handleUserSynopsis reads the same setting again for every row; the two must
        // agree for cells to line up with columns.
        w.write("<DynTable>");

        // Tell the client the model info, basically column metadata, the id for the bean, and the number of columns for centering (column span)
        if (useTwoFactor == true)
        {
            // 16 is the 15 base columns plus Two Factor.
            w.write("<MetaData cols=\"16\" id=\"");
        }
        else
        {
            w.write("<MetaData cols=\"15\" id=\"");
        }

        w.writeEscaped(context);
        w.write("\">");

        // Column definitions
        w.write("<Column name=\"Authentication Module\" type=\"string\" hidden=\"true\"/>");
        // Column order must match the cell order in handleUserSynopsis, where Two Factor sits
        // between Expiration Time and Disabled.
        w.write("<Column name=\"User ID\" type=\"number\" hidden=\"true\"/>");
        w.write("<Column name=\"Authenticator\" type=\"istring\"/>");
        w.write("<Column name=\"User Name\" type=\"istring\"/>");
        w.write("<Column name=\"Full Name\" type=\"istring\"/>");
        w.write("<Column name=\"Email\" type=\"istring\"/>");
        w.write("<Column name=\"Administrator\" type=\"number\"/>");
        w.write("<Column name=\"User Role\" type=\"istring\"/>");
        w.write("<Column name=\"Last Logon\" type=\"datetime\"/>");
        w.write("<Column name=\"Expiration Time\" type=\"istring\"/>");
        if(useTwoFactor == true)
        {
            w.write("<Column name=\"Two Factor\" type=\"number\"/>");
        }
        w.write("<Column name=\"Disabled\" type=\"number\"/>");
        w.write("<Column name=\"Locked\" type=\"number\"/>");
        w.write("<Column name=\"Site Count\" type=\"number\"/>");
        w.write("<Column name=\"Group Count\" type=\"number\"/>");
        w.write("<Column name=\"Silo Count\" type=\"number\" hidden=\"true\"/>");
        w.write("</MetaData>");
        w.write("<Data>");

        UserService userService = NexsharedAvoidUsingMeBeanProvider.getUserService();

        Collection<AppUserSummary> users = userService.getSiloUserSummaries();

        handleUserSynopsis(w, users);

        w.write("</Data>");
        w.write("</DynTable>");

        w.flush();
    }

    public void handleUserSynopsis(BufferedFormattedWriter w, Collection<AppUserSummary> users)
    {
        // These lookups happen once per call rather than once per user.
        final MessageSource ms = NexsharedAvoidUsingMeBeanProvider.getMessageSource();
        final String productName = NSC.getOEMConfig().getProductName();

        IUserManager userManager = NSCAvoidUsingMeBeanProvider.getVirtualHost().getUserManager();

        SiloID siloID = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID();
        final PasswordPolicyService passwordPolicyService = NexsharedAvoidUsingMeBeanProvider.getPasswordPolicyService();
        final UserService userService = NexsharedAvoidUsingMeBeanProvider.getUserService();

        for (final AppUserSummary user : users)
        {
            try
            {
                final String authModule = user.getAuthModule();
                w.write("\n<tr>");
                w.write("<td>");
                w.writeEscaped(authModule);
                w.write("</td><td>");
                // The user ID is cast to Integer, so a differently typed ID fails with
                // ClassCastException.
                w.write( Integer.toString((Integer)user.getUserID().getID()) );
                w.write("</td><td>"); //auth
                // The XML and DataStore modules are shown with the product-user message, which
                // takes the product name as its argument and defaults to, for example, "X user"
                // for product X; other modules show their auth name. This match is case-sensitive,
                // while the two-factor check below ignores case.
                if (authModule != null &&
                    (authModule.equals("XML") || authModule.equals("DataStore")))
                {
                    w.writeEscaped(ms.getMessage("users.listing.type.message",
                                                 new Object[]{ productName },
                                                 productName+ " user",
                                                 m_locale));
                }
                else
                {
                    w.writeEscaped(user.getAuthName());
                }
                w.write("</td><td>");
                w.writeEscaped( user.getLoginName() );
                w.write("</td><td>");
                w.writeEscaped( user.getFullName() );
                w.write("</td><td>");
                // A null email leaves the cell empty instead of passing null to the writer.
                if (user.getEmail() != null)
                {
                    w.writeEscaped( user.getEmail() );
                }
                w.write("</td><td>");
                // Administrator is 1 for a super user or an admin of the current silo, otherwise
                // 0.
                w.write( user.isSuperUser() || user.isAdmin(siloID)? "1" : "0");
                w.write("</td><td>");
                w.writeEscaped( (String) user.getAppUser().getRole().getRoleName().getID() );
                w.write("</td><td>");
                // Last logon is written as epoch milliseconds for the datetime column, and the
                // cell is empty when there is none.
                if (user.getLastLoginTime() != null)
                {
                    w.write(Long.toString(user.getLastLoginTime().getTime()));
                }
                w.write("</td><td>");
                final PasswordExpirationTime pet = passwordPolicyService.getPasswordExpirationTime(user.getUserID());
                // A missing or zero expiration time is shown as N/A; any other value is formatted
                // with m_dateFormat.
                if(pet.getPasswordExpirationTime()==null || pet.getPasswordExpirationTime().longValue()==0)
                {
                    w.writeEscaped("N/A");
                }
                else
                {
                    w.writeEscaped(new SimpleDateFormat(m_dateFormat).format(
                                   new Date(pet.getPasswordExpirationTime())));
                }
                if (NSC.getConfig().getTwoFactorAuthentication())
                {
                    // The cell opener is written inside this branch, so rows gain the Two Factor
                    // cell only when the setting is on.
                    w.write("</td><td>");
                    // Only DataStore and XML authentication modules are checked for a two-factor token;
                    // any other module gets -1 (not applicable).
                    if(authModule != null && (authModule.equalsIgnoreCase("DataStore") || authModule.equalsIgnoreCase("XML")))
                    {
                        String token = userService.getTwoFactorAuthTokenSiloUser(user.getAppUser());
                        // 1 means the user has a non-empty two-factor token, 0 means none; modules
                        // other than DataStore and XML get -1.
                        w.write(token == null || token.isEmpty() ?  "0" : "1");
                    }
                    else
                    {
                        w.write("-1");
                    }
                }
                w.write("</td><td>");
                w.write( user.isDisabled() ? "1" : "0" );
                w.write("</td><td>");
                // Lock state comes from the virtual host's user manager and is keyed by login
                // name, not user ID.
                w.write( userManager.isAccountLocked( user.getLoginName() ) ? "1" : "0");
                w.write("</td><td>");
                w.write( Integer.toString(user.getSiteCount()) );
                w.write("</td><td>");
                w.write( Integer.toString(user.getGroupCount()) );
                w.write("</td><td>");
                w.write( Integer.toString(user.getSiloCount()) );
                w.write("</td>");
                w.write("</tr>");
            }
            catch (RuntimeException e)
            {
                // Unchecked exceptions pass through unchanged so they are not wrapped twice; any
                // failure ends the loop and leaves a partial row in the writer.
                throw e;
            }
            catch (Throwable e)
            {
                // IOException, SQL and service exceptions, and Errors are all wrapped with the
                // original kept as the cause.
                throw new RuntimeException(e);
            }
        } // for
    }
}
