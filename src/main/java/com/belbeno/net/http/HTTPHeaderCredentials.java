package com.belbeno.net.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Web application credentials given as HTTP headers sent with each request.
 */
public class HTTPHeaderCredentials extends WebApplicationCredentials {

    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, String> m_headers;

    public HTTPHeaderCredentials(String webAppRoot, String soft403, Map<String, String> headers) {
        super(webAppRoot, soft403);
        m_headers = new LinkedHashMap<>(headers);
    }

    public Map<String, String> getHeaders() {
        return m_headers;
    }
}
