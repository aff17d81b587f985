package com.belbeno.assessment.policy;

/**
 * The XCCDF roles of a rule: whether it is checked and whether it counts in the score.
 */
public enum PolicyRuleRole {
    FULL("full", true),
    UNSCORED("unscored", false),
    UNCHECKED("unchecked", false);

    private final String m_displayName;
    private final boolean m_scored;

    PolicyRuleRole(String displayName, boolean scored) {
        m_displayName = displayName;
        m_scored = scored;
    }

    /**
     * @return the name of the role in XCCDF
     */
    public String getDisplayName() {
        return m_displayName;
    }

    public boolean isScored() {
        return m_scored;
    }

    /**
     * @return the role of the XCCDF name, or null for an unknown name
     */
    public static PolicyRuleRole getPolicyRuleRole(String displayName) {
        for (PolicyRuleRole role : values()) {
            if (role.m_displayName.equalsIgnoreCase(displayName)) {
                return role;
            }
        }
        return null;
    }
}
