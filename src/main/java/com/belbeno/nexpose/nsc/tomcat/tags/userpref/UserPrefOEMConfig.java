package com.belbeno.nexpose.nsc.tomcat.tags.userpref;

import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;
import com.belbeno.nexpose.oem.OEMConfig;

import java.io.IOException;

public class UserPrefOEMConfig extends NexTagSupport
{
    /**
     * Defaults to "oemConfig" when the tag gives no var. setVar rejects null.
     */
    private String m_variableName = "oemConfig";

    public void setVar(String tagText)
    {
        if (tagText == null) {
            throw new IllegalArgumentException("The variable name must not be null");
        }
        m_variableName = tagText;
    }

    @Override
    public void doTag() throws IOException
    {
        setup();

        // If user doesn't have a valid security context, skip this tag
        if (!SecurityContextHolderFacade.isAuthenticated()) {
            // Unauthenticated requests get no attribute under this name at all.
            return;
        }

        // Add the OEMConfig object to the page with the attribute name specified by the tag
        OEMConfig oemConfig = NSC.getOEMConfig();
        m_request.setAttribute(m_variableName, oemConfig);
    }
}
