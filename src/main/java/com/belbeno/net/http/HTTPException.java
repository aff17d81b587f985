package com.belbeno.net.http;

import java.io.IOException;

/**
 * An HTTP failure, with the status code that answers it.
 */
public class HTTPException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int m_statusCode;

    public HTTPException(int statusCode) {
        this(statusCode, "HTTP status " + statusCode);
    }

    public HTTPException(int statusCode, String message) {
        super(message);
        m_statusCode = statusCode;
    }

    public HTTPException(int statusCode, Throwable cause) {
        this(statusCode, cause.getMessage(), cause);
    }

    public HTTPException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        m_statusCode = statusCode;
    }

    public int statusCode() {
        return m_statusCode;
    }
}
