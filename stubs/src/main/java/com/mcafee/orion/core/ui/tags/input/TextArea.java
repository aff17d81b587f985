// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.ui.tags.input;

import java.io.IOException;

import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Stand-in for the host program's text area tag: a text area holding the value; a required one
 * is marked so that the host's form script counts it in the form's validity.
 */
public class TextArea extends SimpleTagSupport
{
    private String m_id;
    private String m_name;
    private String m_rows;
    private String m_cols;
    private String m_value;
    private boolean m_required;

    public void setId(String id)
    {
        m_id = id;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public void setRows(String rows)
    {
        m_rows = rows;
    }

    public void setCols(String cols)
    {
        m_cols = cols;
    }

    public void setValue(String value)
    {
        m_value = value;
    }

    public void setRequired(boolean required)
    {
        m_required = required;
    }

    @Override
    public void doTag() throws IOException
    {
        getJspContext().getOut().write("<textarea id=\"" + m_id + "\" name=\"" + m_name + "\" rows=\"" + m_rows + "\" cols=\"" + m_cols + "\""
            + (m_required ? " required=\"required\"" : "") + ">" + StringEscapeUtils.escapeHtml4(m_value == null ? "" : m_value) + "</textarea>");
    }
}
