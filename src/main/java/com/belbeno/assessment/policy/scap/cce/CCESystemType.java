package com.belbeno.assessment.policy.scap.cce;

/**
 * The identifier systems of CCE, by the URI that XCCDF idents name them with.
 */
public enum CCESystemType {
    CCE_5("http://cce.mitre.org");

    private final String m_systemURI;

    CCESystemType(String systemURI) {
        m_systemURI = systemURI;
    }

    public String getSystemURI() {
        return m_systemURI;
    }
}
