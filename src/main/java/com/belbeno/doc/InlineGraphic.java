package com.belbeno.doc;

/**
 * A picture shown inside a line of text, with a title.
 */
public abstract class InlineGraphic extends InlineElement implements Graphic
{
    private static final long serialVersionUID = 1L;

    private String m_title;

    public String getTitle()
    {
        return m_title;
    }

    public void setTitle(String title)
    {
        m_title = title;
    }
}
