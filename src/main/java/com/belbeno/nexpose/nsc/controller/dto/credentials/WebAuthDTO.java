/*
 * Holds one web application credential as a plain bean that Jackson reads and writes. It can be
 * built from a WebAppAuthInfo or filled through its setters. When it is read from JSON, the
 * "serviceType" property picks which of the two registered subclasses is created: one adds an HTML
 * form and the other adds a header map.
 */
package com.belbeno.nexpose.nsc.controller.dto.credentials;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "serviceType")
@JsonSubTypes({
    @JsonSubTypes.Type(value = WebFormAuthDTO.class),
    @JsonSubTypes.Type(value = WebHeaderAuthDTO.class)
})
public class WebAuthDTO {
    protected  int m_id;
    protected String m_name;
    protected boolean m_enabled;
    protected String m_baseURL;
    protected String m_soft403Pattern;
    protected String m_loginURL;

    public WebAuthDTO(){}

    public WebAuthDTO(WebAppAuthInfo auth){
        // The ID object is cast and unboxed, so an ID that is null or is not an Integer makes this
        // constructor throw.
        m_id = (Integer)auth.getWebConfigID().getID();
        m_name = auth.getName();
        m_enabled = auth.isEnabled();
        m_baseURL = auth.getBaseURL();
        m_loginURL = auth.getLogonURL();
        m_soft403Pattern = auth.getSoft403();
    }

    public int getID() {
        return m_id;
    }

    public void setID(int id) {
        m_id = id;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    public String getBaseURL() {
        return m_baseURL;
    }

    public void setBaseURL(String baseURL) {
        m_baseURL = baseURL;
    }

    public String getSoft403Pattern() {
        return m_soft403Pattern;
    }

    public void setSoft403Pattern(String soft403Pattern) {
        m_soft403Pattern = soft403Pattern;
    }

    // Gives the simple name of the runtime class, so a WebHeaderAuthDTO reports "WebHeaderAuthDTO"
    // and a plain instance reports "WebAuthDTO".
    public String getServiceName() {
        return getClass().getSimpleName();
    }

    // With name "Intranet" and id 7 this gives "Web credential Intranet, id: 7"; a null name
    // prints as "null".
    public String toString() {
        return String.format("Web credential %s, id: %d", m_name, m_id);
    }

    public String getLoginURL() {
        return m_loginURL;
    }

    public void setLoginURL(String loginURL) {
        m_loginURL = loginURL;
    }
}
