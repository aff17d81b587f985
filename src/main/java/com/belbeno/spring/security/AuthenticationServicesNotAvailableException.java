package com.belbeno.spring.security;

import org.springframework.security.authentication.AuthenticationServiceException;

/**
 * Thrown when the console does not accept logins yet, with the seconds after which to try again.
 */
public class AuthenticationServicesNotAvailableException extends AuthenticationServiceException {

    private static final long serialVersionUID = 1L;

    private final int m_retryAfter;

    public AuthenticationServicesNotAvailableException(String message, int retryAfter) {
        super(message);
        m_retryAfter = retryAfter;
    }

    /**
     * @return the seconds after which to try again
     */
    public int getRetryAfter() {
        return m_retryAfter;
    }
}
