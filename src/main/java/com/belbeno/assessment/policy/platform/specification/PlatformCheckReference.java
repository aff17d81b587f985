package com.belbeno.assessment.policy.platform.specification;

import java.util.Objects;

/**
 * A check that a platform of a benchmark's platform specification (CPE applicability language)
 * refers to: the check system, the document that holds the check and the check's ID in it.
 */
public class PlatformCheckReference {

    private final String m_system;
    private final String m_href;
    private final String m_idRef;

    public PlatformCheckReference(String system, String href, String idRef) {
        m_system = system;
        m_href = href;
        m_idRef = idRef;
    }

    public String getSystem() {
        return m_system;
    }

    public String getHRef() {
        return m_href;
    }

    public String getIdRef() {
        return m_idRef;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PlatformCheckReference)) {
            return false;
        }
        PlatformCheckReference that = (PlatformCheckReference) other;
        return Objects.equals(m_system, that.m_system) && Objects.equals(m_href, that.m_href) && Objects.equals(m_idRef, that.m_idRef);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_system, m_href, m_idRef);
    }
}
