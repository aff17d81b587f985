package com.belbeno.nexpose.nsc.tomcat.tags.userpref;

import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;
import com.belbeno.util.StringUtils;

import java.io.IOException;

/**
 * Prints the current session ID to the output as a JavaScript variable.
 */
public class UserPrefAjaxSessionID extends NexTagSupport
{
    @Override
    public void doTag() throws IOException
    {
        setup();

        // If user isn't logged in, this tag has no purpose
        if (!SecurityContextHolderFacade.isAuthenticated()) {
            return;
        }

        m_writer.write("<script type=\"text/javascript\">");

        // Reuses an existing document.nxp, so values written by other tags survive.
        m_writer.write("document.nxp = document.nxp || {};");
        m_writer.write("document.nxp.sessionID = '");
        // The ID is escaped because it sits inside a single-quoted JavaScript string.
        m_writer.write(StringUtils.javaScriptEscape(m_session.getId()));
        m_writer.write("';");

        m_writer.write("</script>\n");
        m_writer.flush();
    }
}
