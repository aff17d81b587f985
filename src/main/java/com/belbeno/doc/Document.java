package com.belbeno.doc;

/**
 * The root of a document tree, with a title.
 */
public class Document extends ContainerBlockElement
{
    private static final long serialVersionUID = 1L;

    private String m_title;

    public Document()
    {
    }

    public Document(String title)
    {
        m_title = title;
    }

    public String getTitle()
    {
        return m_title;
    }

    public void setTitle(String title)
    {
        m_title = title;
    }
}
