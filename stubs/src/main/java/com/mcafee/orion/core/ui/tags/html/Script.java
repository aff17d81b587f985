// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.ui.tags.html;

import java.io.IOException;

import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Stand-in for the host program's script tag: loads a script file of an extension's context.
 */
public class Script extends SimpleTagSupport
{
    private String m_context;
    private String m_src;

    public void setContext(String context)
    {
        m_context = context;
    }

    public void setSrc(String src)
    {
        m_src = src;
    }

    @Override
    public void doTag() throws IOException
    {
        getJspContext().getOut().write("<script type=\"text/javascript\" src=\"" + m_context + m_src + "\"></script>");
    }
}
