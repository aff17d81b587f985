package com.belbeno.assessment.policy.plugin.oval;

import java.util.Objects;

/**
 * The attributes of an OVAL object as its definitions document gives them: its ID, version and
 * comment. The OVAL results name an object by its ID and version.
 */
public class OvalObjectAttributes {

    private final String m_id;
    private final String m_version;
    private final String m_comment;

    public OvalObjectAttributes(String id, String version, String comment) {
        m_id = id;
        m_version = version;
        m_comment = comment;
    }

    public String getID() {
        return m_id;
    }

    public String getVersion() {
        return m_version;
    }

    public String getComment() {
        return m_comment;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OvalObjectAttributes && Objects.equals(m_id, ((OvalObjectAttributes) other).m_id)
            && Objects.equals(m_version, ((OvalObjectAttributes) other).m_version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_id, m_version);
    }

    @Override
    public String toString() {
        return m_id + ":" + m_version;
    }
}
