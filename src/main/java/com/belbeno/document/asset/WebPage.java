package com.belbeno.document.asset;

import java.util.Objects;

/**
 * A page of a web application.
 */
public class WebPage
{
    /**
     * How the crawler reached the page: the names of {@link com.belbeno.model.asset.types.LinkType}.
     */
    public enum LinkType
    {
        SEED,
        HTML_REF,
        ROBOTS,
        JS_STRING,
        QUERY_PARAM,
        PDF,
        CSS,
        IMPLIED_DIR,
        RSS,
        REDIRECTION,
        SITEMAP,
        BACKUP,
        VCK_REWRITE,
        NON_REF_GUESS,
        SOFT_404;

        /**
         * Returns the constant of the name.
         *
         * @throws IllegalArgumentException When there is none.
         */
        public static LinkType fromValue(String value)
        {
            return valueOf(value);
        }

        public String value()
        {
            return name();
        }
    }

    private Long m_responseCode;
    private String m_path;
    private LinkType m_linkType;

    public Long getResponseCode()
    {
        return m_responseCode;
    }

    public void setResponseCode(Long responseCode)
    {
        m_responseCode = responseCode;
    }

    public WebPage withResponseCode(Long responseCode)
    {
        m_responseCode = responseCode;
        return this;
    }

    public String getPath()
    {
        return m_path;
    }

    public void setPath(String path)
    {
        m_path = path;
    }

    public WebPage withPath(String path)
    {
        m_path = path;
        return this;
    }

    public LinkType getLinkType()
    {
        return m_linkType;
    }

    public void setLinkType(LinkType linkType)
    {
        m_linkType = linkType;
    }

    public WebPage withLinkType(LinkType linkType)
    {
        m_linkType = linkType;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        WebPage other = (WebPage)object;
        return Objects.equals(m_responseCode, other.m_responseCode) && Objects.equals(m_path, other.m_path) && Objects.equals(m_linkType, other.m_linkType);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_responseCode, m_path, m_linkType);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "responseCode=" + m_responseCode + ", " + "path=" + m_path + ", " + "linkType=" + m_linkType + "]";
    }
}
