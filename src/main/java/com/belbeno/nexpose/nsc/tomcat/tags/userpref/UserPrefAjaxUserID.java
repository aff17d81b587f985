package com.belbeno.nexpose.nsc.tomcat.tags.userpref;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;

import java.io.IOException;

/**
 * Prints the current user ID to the output as a JavaScript variable.
 */
public class UserPrefAjaxUserID extends NexTagSupport
{
    @Override
    public void doTag() throws IOException
    {
        setup();

        // If user isn't logged in, this tag has no purpose
        if (!SecurityContextHolderFacade.isAuthenticated()) {
            return;
        }

        // Any failure is logged and not thrown, so the page must cope with document.nxp.userID
        // being undefined.
        try {
            int userID = SecurityContextHolderFacade.getUser().getUserID();

            m_writer.write("<script type=\"text/javascript\">\n");
            m_writer.write("document.nxp = document.nxp || {};\n");
            m_writer.write("document.nxp.userID = '");
            // The number is written inside quotes, so client code sees a string, e.g. '42'.
            m_writer.write(Integer.toString(userID));
            m_writer.write("';");
            m_writer.write("</script>\n");
            m_writer.flush();
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.error("Unable to print out user ID for the session", e);
        }
    }
}
