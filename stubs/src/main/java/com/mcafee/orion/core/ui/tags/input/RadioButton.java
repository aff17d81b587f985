// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.ui.tags.input;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Stand-in for the host program's radio button tag: a radio input with its label text; other
 * attributes of the tag (value, onclick, ...) are passed on to the input.
 */
public class RadioButton extends SimpleTagSupport implements DynamicAttributes
{
    private String m_id;
    private String m_name;
    private String m_text;
    private final Map<String, Object> m_attributes = new LinkedHashMap<>();

    public void setId(String id)
    {
        m_id = id;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public void setText(String text)
    {
        m_text = text;
    }

    @Override
    public void setDynamicAttribute(String uri, String localName, Object value)
    {
        m_attributes.put(localName, value);
    }

    @Override
    public void doTag() throws IOException
    {
        StringBuilder input = new StringBuilder("<input type=\"radio\" id=\"" + m_id + "\" name=\"" + m_name + "\"");
        for (Map.Entry<String, Object> attribute : m_attributes.entrySet())
            input.append(' ').append(attribute.getKey()).append("=\"").append(StringEscapeUtils.escapeHtml4(String.valueOf(attribute.getValue()))).append('"');
        input.append("/><label for=\"").append(m_id).append("\">").append(m_text == null ? "" : m_text).append("</label>");
        getJspContext().getOut().write(input.toString());
    }
}
