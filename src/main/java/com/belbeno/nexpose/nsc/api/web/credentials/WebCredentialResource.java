package com.belbeno.nexpose.nsc.api.web.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.net.http.WebApplicationCredentials;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.nexpose.webapp.WebAppAuthInfoID;
import com.belbeno.nexpose.webapp.WebAppAuthType;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

/**
 * The authentication of a site's web application: its name, base and logon URLs, soft-403
 * pattern and whether it is enabled. The "service" property picks the subclass (HTTP_HEADER or
 * HTML_FORM), which carries the secrets; they are written in, never read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "service")
@JsonSubTypes({
    @JsonSubTypes.Type(value = WebHeaderAuthResource.class, name = "HTTP_HEADER"),
    @JsonSubTypes.Type(value = WebFormAuthResource.class, name = "HTML_FORM")
})
public abstract class WebCredentialResource implements IValidatable<WebCredentialResource>, IAssembler<WebAppAuthInfo>
{
    private Integer m_id;
    private String m_name;
    private boolean m_enabled = true;
    private String m_baseURL;
    private String m_loginURL;
    private String m_soft403;

    protected WebCredentialResource()
    {
    }

    protected WebCredentialResource(WebAppAuthInfo info)
    {
        m_id = info.getWebConfigID().getID();
        m_name = info.getName();
        m_enabled = info.isEnabled();
        m_baseURL = info.getBaseURL();
        m_loginURL = info.getLogonURL();
        m_soft403 = info.getSoft403();
    }

    /**
     * @return the type of authentication that the subclass stands for.
     */
    protected abstract WebAppAuthType getType();

    @JsonProperty("id")
    public Integer getID()
    {
        return m_id;
    }

    public void setID(Integer id)
    {
        m_id = id;
    }

    @JsonProperty("name")
    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    @JsonProperty("enabled")
    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean enabled)
    {
        m_enabled = enabled;
    }

    @JsonProperty("baseURL")
    public String getBaseURL()
    {
        return m_baseURL;
    }

    public void setBaseURL(String baseURL)
    {
        m_baseURL = baseURL;
    }

    @JsonProperty("loginURL")
    public String getLoginURL()
    {
        return m_loginURL;
    }

    public void setLoginURL(String loginURL)
    {
        m_loginURL = loginURL;
    }

    @JsonProperty("soft403")
    public String getSoft403()
    {
        return m_soft403;
    }

    public void setSoft403(String soft403)
    {
        m_soft403 = soft403;
    }

    /**
     * A name and a base URL are required.
     */
    @Override
    public Validation<WebCredentialResource> validation()
    {
        return new Validation<>(this)
            .property("name").value(m_name).isNotEmpty().withDefaultMessage()
            .and()
            .property("baseURL").value(m_baseURL).isNotEmpty().withDefaultMessage();
    }

    /**
     * Enforces the validation.
     *
     * @return this resource.
     */
    public WebCredentialResource validate()
    {
        validation().enforce();
        return this;
    }

    /**
     * @return the authentication without its secrets (an empty blob): the caller, which holds the
     * encryptor, encrypts the subclass's headers or form. The ID is -1 when the resource has none.
     */
    @Override
    public WebAppAuthInfo assemble()
    {
        return new WebAppAuthInfo(new WebAppAuthInfoID(m_id == null ? -1 : m_id), m_name, m_loginURL, m_baseURL, m_soft403,
            m_enabled, getType(), new EncryptedCredentials<WebApplicationCredentials>(""));
    }
}
