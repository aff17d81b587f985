package com.belbeno.doc;

/**
 * A link to a URL.
 */
public class URLLink extends Link
{
    private static final long serialVersionUID = 1L;

    private final String m_url;

    public URLLink(String linkTitle, String url)
    {
        super(linkTitle);
        m_url = url;
    }

    public String getURL()
    {
        return m_url;
    }
}
