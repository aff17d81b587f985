// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.ui.tags.layout;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Stand-in for the host program's layout box tag: a block of the given id and height around the
 * tag's body.
 */
public class Box extends SimpleTagSupport
{
    private String m_id;
    private String m_height;

    public void setId(String id)
    {
        m_id = id;
    }

    public void setHeight(String height)
    {
        m_height = height;
    }

    @Override
    public void doTag() throws JspException, IOException
    {
        JspWriter out = getJspContext().getOut();
        out.write("<div id=\"" + m_id + "\" style=\"height: " + ("auto".equals(m_height) ? "auto" : m_height + "px") + ";\">");
        if (getJspBody() != null)
            getJspBody().invoke(out);
        out.write("</div>");
    }
}
