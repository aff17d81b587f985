package com.belbeno.model.asset;

import com.belbeno.model.asset.types.LinkType;

import java.io.Serializable;
import java.util.Objects;

/**
 * A page of a web application: its path, the response code it gave and how it was reached.
 */
public class WebPage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final short m_responseCode;
    private final String m_path;
    private final LinkType m_linkType;

    public WebPage(short responseCode, String path, LinkType linkType) {
        m_responseCode = responseCode;
        m_path = path;
        m_linkType = linkType;
    }

    public short getResponseCode() {
        return m_responseCode;
    }

    public String getPath() {
        return m_path;
    }

    public LinkType getLinkType() {
        return m_linkType;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WebPage && Objects.equals(m_path, ((WebPage) other).m_path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_path);
    }
}
