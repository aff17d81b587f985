/*
 * Extends the web credential with a map of header names to values.
 */
package com.belbeno.nexpose.nsc.controller.dto.credentials;

import com.belbeno.nexpose.webapp.WebAppAuthInfo;

import java.util.HashMap;
import java.util.Map;

@ServiceType
public class WebHeaderAuthDTO extends WebAuthDTO {
    private Map<String, String> m_headers;

    /**
     * Leaves the header map null, so addHeader throws until setHeaders supplies a map; the other
     * constructor starts with an empty one.
     */
    public WebHeaderAuthDTO(){}

    public WebHeaderAuthDTO(WebAppAuthInfo auth){
        super(auth);
        m_headers = new HashMap<>();
    }

    public Map<String, String> getHeaders() {
        return m_headers;
    }

    public void setHeaders(Map<String, String> headers) {
        m_headers = headers;
    }

    /**
     * Adding a name that is already present replaces its value.
     */
    public void addHeader(String name, String value){
        m_headers.put(name, value);
    }

}
