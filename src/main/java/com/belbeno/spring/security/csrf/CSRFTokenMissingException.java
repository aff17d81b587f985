package com.belbeno.spring.security.csrf;

import org.springframework.security.web.csrf.CsrfException;

/**
 * Thrown when a request that must carry a CSRF token carries none, or a wrong one.
 */
public class CSRFTokenMissingException extends CsrfException {

    private static final long serialVersionUID = 1L;

    private final String m_tokenType;
    private final String m_parameterName;

    /**
     * @param tokenType where the token was expected, such as a header
     * @param parameterName the name under which it was expected
     */
    public CSRFTokenMissingException(String tokenType, String parameterName) {
        super("Missing or invalid CSRF token " + tokenType + " '" + parameterName + "'.");
        m_tokenType = tokenType;
        m_parameterName = parameterName;
    }

    public String getTokenType() {
        return m_tokenType;
    }

    public String getParameterName() {
        return m_parameterName;
    }
}
