package com.belbeno.nexpose.nsc.web.security;

import com.belbeno.usermanage.LoginScope;

import org.springframework.security.core.AuthenticationException;

/**
 * Custom exception to differentiate the type of AuthenticationException
 */
public class PasswordExpirationException extends AuthenticationException {
    /**
     * Defaults to false, so the login-scope constructor always yields a non-reset failure.
     */
    private Boolean m_isResetAttempt = false;
    private LoginScope m_loginScope;

    /**
     * Constructor
     *
     * @param expirationMsg Message for the reported exception
     * @param loginScope The login scope of the user
     */
    public PasswordExpirationException(String expirationMsg, LoginScope loginScope) {
        super(expirationMsg);
        this.m_loginScope = loginScope;
    }

    /**
     * Constructor for password reset failure
     * @param errorMessage Message for the reported exception
     * @param isAttempt Whether this came from a password reset attempt
     */
    public PasswordExpirationException(String errorMessage, Boolean isAttempt) {
        // This form leaves the login scope null. The failure handler reads the scope only when
        // this is not a reset attempt.
        super(errorMessage);
        this.m_isResetAttempt = isAttempt;
    }

    public LoginScope getLoginScope() {
        return m_loginScope;
    }

    /**
     * Despite the plural name, this replaces the single stored scope.
     */
    public void setLoginScopes(LoginScope scope) {
        this.m_loginScope = scope;
    }

    public Boolean isResetAttempt() {
        return m_isResetAttempt;
    }
}
