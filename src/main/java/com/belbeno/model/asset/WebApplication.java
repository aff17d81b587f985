package com.belbeno.model.asset;

import com.belbeno.model.asset.types.WebApplicationNaturalID;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A web application of an endpoint, identified by virtual host and web root, with its pages.
 */
public class WebApplication implements Serializable {

    private static final long serialVersionUID = 1L;

    private final WebApplicationNaturalID m_id;
    private final Set<WebPage> m_webPages = new LinkedHashSet<>();

    public WebApplication(WebApplicationNaturalID id) {
        if (id == null) {
            throw new IllegalArgumentException("The web application ID cannot be null.");
        }
        m_id = id;
    }

    public WebApplication(String virtualHost, String webRoot, Collection<WebPage> webPages) {
        this(new WebApplicationNaturalID(virtualHost, webRoot));
        if (webPages != null) {
            m_webPages.addAll(webPages);
        }
    }

    public WebApplicationNaturalID getID() {
        return m_id;
    }

    public String getVirtualHost() {
        return m_id.getVirtualHost();
    }

    public String getWebRoot() {
        return m_id.getWebRoot();
    }

    public Set<WebPage> getWebPages() {
        return m_webPages;
    }

    public void addWebPage(WebPage webPage) {
        m_webPages.add(webPage);
    }
}
