package com.belbeno.doc;

/**
 * A target of cross references: marks its place in the document with a reference ID.
 */
public class Ref extends InlineElement
{
    private static final long serialVersionUID = 1L;

    private final String m_refID;

    public Ref(String refID)
    {
        m_refID = refID;
    }

    public String getRefID()
    {
        return m_refID;
    }
}
