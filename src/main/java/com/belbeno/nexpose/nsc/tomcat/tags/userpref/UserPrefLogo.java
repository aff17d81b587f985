/*
 * Writes the product logo image. For authenticated users, when the maintenance manager's boot mode
 * is not 2, the image is wrapped in a link to the site root. Otherwise the empty anchor strings
 * leave the bare image.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.userpref;

import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;

import java.io.IOException;

public class UserPrefLogo extends NexTagSupport
{
    @Override
    public void doTag() throws IOException
    {
        setup();

        String startAnchor = "";
        String endAnchor = "";

        if (SecurityContextHolderFacade.isAuthenticated() &&
              getMaintenanceManager().getBootMode() != 2)
        {
            // Link the logo to "/" for authenticated users outside boot mode 2
            startAnchor = "<a style=\"display:inline-block;\" href=\"/\">";
            endAnchor = "</a>";
        }

        m_writer.write(startAnchor);
        // The image's name attribute carries the product name from the OEM config, while the title
        // and alt text stay fixed.
        m_writer.write("<img class=\"Logo\" name='" + NSC.getOEMConfig().getProductName() +
                "' title=\"Security Console\" alt=\"Security Console\" src=\"/style/image/product_logo.png\"></img>");
        m_writer.write(endAnchor);
    }
}
