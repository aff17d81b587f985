package com.belbeno.nexpose.nsc.tomcat.tags.console;

import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;

import java.io.IOException;

/**
 * A tag that tells the client whether or not two factor authentication is in place.
 */
public class TwoFactorAuthenticationTagHandler extends NexTagSupport {
    @Override
    public void doTag() throws IOException {
        setup();

        // Defaults to false when no config is available. In that case the request attribute is
        // left unset, but the script still declares twoFactor as false. Write errors here
        // propagate to the caller.
        boolean twoFactorAuthentication = false;

        NSCConfig config = NSCAvoidUsingMeBeanProvider.getNSCConfig();
        if (config != null) {
            twoFactorAuthentication = config.getTwoFactorAuthentication();
            m_request.setAttribute("twoFactorAuth", twoFactorAuthentication);
        }

        // set js flag that can be read by client
        m_writer.write("<script type=\"text/javascript\">\n");
        m_writer.write("var twoFactor = " + twoFactorAuthentication + ";\n");
        m_writer.write("</script>\n");
    }
}
