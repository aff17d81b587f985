package com.belbeno.net.http;

/**
 * HTTP status codes.
 */
public final class HTTPStatus {

    private HTTPStatus() {
    }

    /**
     * @return the status code, when it is one that HTTP defines (100 to 599)
     * @throws IllegalArgumentException if it is null or outside that range
     */
    public static int validate(Integer statusCode) {
        if (statusCode == null || statusCode < 100 || statusCode > 599) {
            throw new IllegalArgumentException("Invalid HTTP status code: " + statusCode);
        }
        return statusCode;
    }
}
