package com.belbeno.nexpose.nsc.tomcat.tags.userpref;

import com.belbeno.license.LicenseStatus;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;

import java.io.IOException;
import java.text.MessageFormat;

public class UserPrefShowRegistrationPage extends NexTagSupport
{
    @Override
    public void doTag() throws IOException
    {
        setup();

        // Prevent users from being displayed a registration message if they're not logged in
        if (SecurityContextHolderFacade.isAuthenticated() &&
              getMaintenanceManager().getBootMode() != 2)
        {
            NexposeLicenseManager licenseManager = NSC.getLicenseManager();
            // A missing license manager counts as licensed, so no message is shown.
            boolean unlicensed = licenseManager != null && licenseManager.getLicenseStatus().
                    equals(LicenseStatus.UNLICENSED);

            // Only show the message if they are an admin and the product hasn't been licensed yet
            if (isNexposeAdmin() && unlicensed) {

                // Any non-null session attribute suppresses the message, whatever its value.
                if (m_session.getAttribute("showRegistrationMessage") == null) {
                    m_writer.write("<div id=\"div_activateLicMessage\">");
                    // The registration message is substituted for {0} in the localized template.
                    m_writer.write(MessageFormat.format(getMessage("activate.Licence.Message", null), NSC.getOEMConfig().getRegistrationMessage()));
                    m_writer.write("</div>");
                }
            }
        }
    }
}
