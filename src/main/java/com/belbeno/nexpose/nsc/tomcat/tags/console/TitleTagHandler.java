/*
 * Writes the page's title element from the OEM product name and the title passed to setPageTitle.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.console;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;

import java.io.IOException;

public class TitleTagHandler extends NexTagSupport {
    private String m_pageTitle;

    public void setPageTitle(String title) {
        m_pageTitle = title;
    }

    public void doTag() throws IOException {
        setup();

        String productName = NSC.getOEMConfig().getProductName();

        try {
            // For product "P" and title "Home" this writes <title>P Security Console ::
            // Home</title>. An unset title prints "null", and write errors are only logged.
            m_writer.write("<title>" + productName + " Security Console :: " + m_pageTitle + "</title>");
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.error("Unable to print out console title", e);
        }
    }
}
