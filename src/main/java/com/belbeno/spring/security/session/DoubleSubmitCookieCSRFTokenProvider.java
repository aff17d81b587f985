package com.belbeno.spring.security.session;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Gives the CSRF tokens of the double-submit cookie pattern: the token is the value of a cookie,
 * and a request proves that it comes from a page of the console by sending the same value
 * again, in a header or a parameter.
 */
public class DoubleSubmitCookieCSRFTokenProvider {

    /** Where a request sends the token again. */
    public static final String HEADER_TOKEN_TYPE = "header";

    private final String m_cookieName;
    private final String m_submittedName;

    /**
     * @param cookieName the cookie that holds the token
     * @param submittedName the header or parameter that sends it again
     */
    public DoubleSubmitCookieCSRFTokenProvider(String cookieName, String submittedName) {
        m_cookieName = cookieName;
        m_submittedName = submittedName;
    }

    public String getCookieName() {
        return m_cookieName;
    }

    public String getSubmittedName() {
        return m_submittedName;
    }

    /**
     * @return the token of the request's cookie, or null without one
     */
    public String getCookieToken(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (m_cookieName.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * @return the token that the request sends again, in its header or else its parameter
     */
    public String getSubmittedToken(HttpServletRequest request) {
        String token = request.getHeader(m_submittedName);
        return token != null ? token : request.getParameter(m_submittedName);
    }

    /**
     * @return whether the request sends the cookie's token again
     */
    public boolean isValid(HttpServletRequest request) {
        String expected = getCookieToken(request);
        return expected != null && expected.equals(getSubmittedToken(request));
    }
}
