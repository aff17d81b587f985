/*
 * Emits a script recording the page's active navigation item. The value comes from the highlight
 * attribute and defaults to "Home" when that attribute is null or empty.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.userpref;

import com.google.common.base.Strings;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;

import java.io.IOException;

/**
 * Writes the active navigation item as a JavaScript variable for the page's navigation bar.
 */
public class UserPrefNavBar extends NexTagSupport
{
    private String m_highlight;

    public void setHighlight(String pageName)
    {
        m_highlight = pageName;
    }

    @Override
    public void doTag() throws IOException
    {
        setup();

        // The value is copied into a local, so applying the default leaves the tag attribute
        // unchanged.
        String highlightPage = m_highlight;
        if (Strings.isNullOrEmpty(highlightPage)) {
            highlightPage = "Home";
        }

        m_writer.write("<script type=\"text/javascript\">");
        // The namespace object is created only if absent, so its existing members survive.
        m_writer.write("Rapid7.ui = Rapid7.ui || {};");
        m_writer.write("Rapid7.ui.activeNavItem = '");
        m_writer.write(highlightPage);
        m_writer.write("';");
        m_writer.write("</script>\n");
        m_writer.flush();
    }
}
