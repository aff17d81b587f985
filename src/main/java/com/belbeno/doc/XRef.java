package com.belbeno.doc;

/**
 * A link to the element of the same document that has the reference ID, such as a
 * {@link Section} of that ID.
 */
public class XRef extends Link
{
    private static final long serialVersionUID = 1L;

    private final String m_refID;

    public XRef(String linkTitle, String refID)
    {
        super(linkTitle);
        m_refID = refID;
    }

    public String getRefID()
    {
        return m_refID;
    }
}
