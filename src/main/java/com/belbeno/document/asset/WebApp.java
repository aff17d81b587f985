package com.belbeno.document.asset;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A web application.
 */
public class WebApp
{
    private String m_webRoot;
    private String m_virtualHost;
    private Set<WebPage> m_webPages = new LinkedHashSet<>();

    public String getWebRoot()
    {
        return m_webRoot;
    }

    public void setWebRoot(String webRoot)
    {
        m_webRoot = webRoot;
    }

    public WebApp withWebRoot(String webRoot)
    {
        m_webRoot = webRoot;
        return this;
    }

    public String getVirtualHost()
    {
        return m_virtualHost;
    }

    public void setVirtualHost(String virtualHost)
    {
        m_virtualHost = virtualHost;
    }

    public WebApp withVirtualHost(String virtualHost)
    {
        m_virtualHost = virtualHost;
        return this;
    }

    public Set<WebPage> getWebPages()
    {
        return m_webPages;
    }

    public void setWebPages(Set<WebPage> webPages)
    {
        m_webPages = webPages;
    }

    public WebApp withWebPages(Set<WebPage> webPages)
    {
        m_webPages = webPages;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        WebApp other = (WebApp)object;
        return Objects.equals(m_webRoot, other.m_webRoot) && Objects.equals(m_virtualHost, other.m_virtualHost) && Objects.equals(m_webPages, other.m_webPages);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_webRoot, m_virtualHost, m_webPages);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "webRoot=" + m_webRoot + ", " + "virtualHost=" + m_virtualHost + ", " + "webPages=" + m_webPages + "]";
    }
}
