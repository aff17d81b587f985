package com.belbeno.doc;

/**
 * A run of text. When it collapses whitespace, each run of whitespace shows as one space.
 */
public class Text extends InlineElement
{
    private static final long serialVersionUID = 1L;

    private final StringBuilder m_text = new StringBuilder();
    private boolean m_collapsingWhitespace = true;

    public Text(String text)
    {
        append(text);
    }

    /**
     * Adds the text at the end; null adds nothing.
     */
    public Text append(String text)
    {
        if (text != null)
            m_text.append(text);
        return this;
    }

    public String getText()
    {
        return m_text.toString();
    }

    public boolean isCollapsingWhitespace()
    {
        return m_collapsingWhitespace;
    }

    public void setCollapsingWhitespace(boolean collapsingWhitespace)
    {
        m_collapsingWhitespace = collapsingWhitespace;
    }
}
