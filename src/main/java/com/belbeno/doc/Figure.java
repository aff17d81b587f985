package com.belbeno.doc;

/**
 * A picture shown as a block of its own, with a title.
 */
public abstract class Figure extends BlockElement implements Graphic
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
