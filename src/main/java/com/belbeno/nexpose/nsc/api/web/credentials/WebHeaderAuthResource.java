package com.belbeno.nexpose.nsc.api.web.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.nexpose.webapp.WebAppAuthType;

import java.util.HashMap;
import java.util.Map;

/**
 * A web application authenticated by HTTP headers. The headers are taken in, never read back.
 */
public class WebHeaderAuthResource extends WebCredentialResource
{
    private Map<String, String> m_headers = new HashMap<>();

    public WebHeaderAuthResource()
    {
    }

    public WebHeaderAuthResource(WebAppAuthInfo info)
    {
        super(info);
    }

    @Override
    protected WebAppAuthType getType()
    {
        return WebAppAuthType.HTTP_HEADER;
    }

    @JsonProperty(value = "headers", access = JsonProperty.Access.WRITE_ONLY)
    public Map<String, String> getHeaders()
    {
        return m_headers;
    }

    public void setHeaders(Map<String, String> headers)
    {
        m_headers = headers == null ? new HashMap<>() : headers;
    }
}
