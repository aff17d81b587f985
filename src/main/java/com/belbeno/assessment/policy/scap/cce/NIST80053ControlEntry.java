package com.belbeno.assessment.policy.scap.cce;

import java.util.Date;

/**
 * A NIST SP 800-53 control that a CCE item maps to, as of the mapping's publication date.
 */
public class NIST80053ControlEntry {

    private final Date m_published;
    private final String m_control;

    public NIST80053ControlEntry(Date published, String control) {
        m_published = published;
        m_control = control;
    }

    public Date getPublished() {
        return m_published;
    }

    public String getControl() {
        return m_control;
    }
}
