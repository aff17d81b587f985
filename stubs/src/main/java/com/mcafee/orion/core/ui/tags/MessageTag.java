// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.ui.tags;

import com.mcafee.orion.core.util.resource.Resource;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Stand-in for the host program's message tag: writes the text of a key of the extension's
 * resource, which the host puts in the page's request under RESOURCE_ATTRIBUTE, HTML-escaped
 * unless escape is "none"; with var set, the text goes into that page variable instead.
 */
public class MessageTag extends TagSupport
{
    public static final String RESOURCE_ATTRIBUTE = "orion.resource";

    private String m_key;
    private String m_var;
    private String m_escape;

    public void setKey(String key)
    {
        m_key = key;
    }

    public void setVar(String var)
    {
        m_var = var;
    }

    public void setEscape(String escape)
    {
        m_escape = escape;
    }

    @Override
    public int doEndTag() throws JspException
    {
        Resource resource = (Resource) pageContext.findAttribute(RESOURCE_ATTRIBUTE);
        if (resource == null)
            throw new JspTagException("No resource to look up " + m_key + " in");
        String text = resource.getString(m_key, pageContext.getRequest().getLocale());
        if (!"none".equals(m_escape))
            text = StringEscapeUtils.escapeHtml4(text);
        if (m_var != null)
        {
            pageContext.setAttribute(m_var, text);
            return EVAL_PAGE;
        }
        try
        {
            pageContext.getOut().write(text);
        }
        catch (IOException e)
        {
            throw new JspTagException(e);
        }
        return EVAL_PAGE;
    }
}
