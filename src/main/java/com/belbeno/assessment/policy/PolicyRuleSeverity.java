package com.belbeno.assessment.policy;

/**
 * The XCCDF severities of a rule.
 */
public enum PolicyRuleSeverity {
    UNKNOWN("unknown"),
    INFO("info"),
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    private final String m_displayName;

    PolicyRuleSeverity(String displayName) {
        m_displayName = displayName;
    }

    /**
     * @return the name of the severity in XCCDF
     */
    public String getDisplayName() {
        return m_displayName;
    }

    /**
     * @return the severity of the XCCDF name, or null for an unknown name
     */
    public static PolicyRuleSeverity getPolicyRuleSeverity(String displayName) {
        for (PolicyRuleSeverity severity : values()) {
            if (severity.m_displayName.equalsIgnoreCase(displayName)) {
                return severity;
            }
        }
        return null;
    }
}
