package com.belbeno.spring.rest.error;

import org.springframework.http.HttpStatus;

/**
 * A failure of a REST request, with the HTTP status that answers it.
 */
public class RESTException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final HttpStatus m_status;

    public RESTException(String message, HttpStatus status) {
        super(message);
        m_status = status;
    }

    public RESTException(Throwable cause, HttpStatus status) {
        this(cause, status, cause == null ? null : cause.getMessage());
    }

    public RESTException(Throwable cause, HttpStatus status, String message) {
        super(message, cause);
        m_status = status;
    }

    public HttpStatus getStatus() {
        return m_status;
    }
}
