package com.belbeno.model.asset.types;

import com.belbeno.model.identity.IIdentifier;

import java.util.Objects;

/**
 * Identifies a web application by its virtual host and web root.
 */
public class WebApplicationNaturalID implements IIdentifier {

    private static final long serialVersionUID = 1L;

    private final String m_virtualHost;
    private final String m_webRoot;

    public WebApplicationNaturalID(String virtualHost, String webRoot) {
        m_virtualHost = virtualHost;
        m_webRoot = webRoot;
    }

    public String getVirtualHost() {
        return m_virtualHost;
    }

    public String getWebRoot() {
        return m_webRoot;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WebApplicationNaturalID && Objects.equals(m_virtualHost, ((WebApplicationNaturalID) other).m_virtualHost)
            && Objects.equals(m_webRoot, ((WebApplicationNaturalID) other).m_webRoot);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_virtualHost, m_webRoot);
    }

    @Override
    public String toString() {
        return m_virtualHost + m_webRoot;
    }
}
