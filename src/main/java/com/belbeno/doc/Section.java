package com.belbeno.doc;

/**
 * A titled part of a document. A section with an ID can be the target of an {@link XRef}; a
 * numbered section gets its number from the {@link BlockNumberer}.
 */
public class Section extends ContainerBlockElement
{
    private static final long serialVersionUID = 1L;

    private String m_title;
    private final String m_id;
    private boolean m_usingSectionNumbers = true;

    public Section(String title)
    {
        this(title, null);
    }

    public Section(String title, String id)
    {
        m_title = title;
        m_id = id;
    }

    public String getTitle()
    {
        return m_title;
    }

    public void setTitle(String title)
    {
        m_title = title;
    }

    /**
     * Returns the ID that cross references use, or null.
     */
    public String getID()
    {
        return m_id;
    }

    public boolean isUsingSectionNumbers()
    {
        return m_usingSectionNumbers;
    }

    public void setUsingSectionNumbers(boolean usingSectionNumbers)
    {
        m_usingSectionNumbers = usingSectionNumbers;
    }
}
