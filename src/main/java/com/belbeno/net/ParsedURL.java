package com.belbeno.net;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;

/**
 * An absolute URL parsed into its parts: protocol, user information, host, port, path and
 * query.
 */
public class ParsedURL implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_protocol;
    private final String m_userInfo;
    private final String m_host;
    private final int m_port;
    private final String m_path;
    private final String m_query;

    /**
     * @throws MalformedURLException if the text is no absolute URL with a host
     */
    public ParsedURL(String url) throws MalformedURLException {
        URI uri;
        try {
            uri = new URI(url == null ? "" : url.trim());
        } catch (URISyntaxException e) {
            throw new MalformedURLException("Malformed URL: " + url + ": " + e.getMessage());
        }
        if (uri.getScheme() == null || uri.getHost() == null) {
            throw new MalformedURLException("Malformed URL: " + url);
        }
        m_protocol = uri.getScheme().toLowerCase(Locale.ROOT);
        m_userInfo = uri.getRawUserInfo();
        m_host = uri.getHost();
        m_port = uri.getPort();
        m_path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        m_query = uri.getRawQuery();
    }

    public String getProtocol() {
        return m_protocol;
    }

    public String getUserInfo() {
        return m_userInfo;
    }

    public String getHost() {
        return m_host;
    }

    /**
     * @return the port, or -1 if the URL gives none
     */
    public int getPort() {
        return m_port;
    }

    public String getPath() {
        return m_path;
    }

    public String getQuery() {
        return m_query;
    }

    /**
     * @return the URL without user information and query: protocol, host, port and path
     */
    public String hostAndPath() {
        return m_protocol + "://" + m_host + (m_port == -1 ? "" : ":" + m_port) + m_path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ParsedURL && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(toString());
    }

    @Override
    public String toString() {
        return m_protocol + "://" + (m_userInfo == null ? "" : m_userInfo + "@") + m_host + (m_port == -1 ? "" : ":" + m_port) + m_path
            + (m_query == null ? "" : "?" + m_query);
    }
}
