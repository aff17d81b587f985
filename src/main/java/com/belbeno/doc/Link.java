package com.belbeno.doc;

/**
 * A link, shown as its title.
 */
public class Link extends InlineElement
{
    private static final long serialVersionUID = 1L;

    private final String m_linkTitle;

    public Link(String linkTitle)
    {
        m_linkTitle = linkTitle;
    }

    public String getLinkTitle()
    {
        return m_linkTitle;
    }
}
