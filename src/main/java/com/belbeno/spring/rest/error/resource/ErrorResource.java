package com.belbeno.spring.rest.error.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.hateoas.ResourceSupport;

/**
 * The body of a REST error response: the HTTP status and a message, with a link to the request.
 */
public class ErrorResource extends ResourceSupport {

    private final int m_status;
    private final String m_message;

    public ErrorResource(int status, String message) {
        m_status = status;
        m_message = message;
    }

    @JsonProperty("status")
    public String getStatus() {
        return Integer.toString(m_status);
    }

    @JsonProperty("message")
    public String getMessage() {
        return m_message;
    }
}
