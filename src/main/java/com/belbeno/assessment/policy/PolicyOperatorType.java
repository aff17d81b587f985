package com.belbeno.assessment.policy;

/**
 * The XCCDF operators with which a check compares a value.
 */
public enum PolicyOperatorType {
    EQUALS("equals"),
    NOT_EQUAL("not equal"),
    GREATER_THAN("greater than"),
    LESS_THAN("less than"),
    GREATER_THAN_OR_EQUAL("greater than or equal"),
    LESS_THAN_OR_EQUAL("less than or equal"),
    PATTERN_MATCH("pattern match");

    private final String m_displayName;

    PolicyOperatorType(String displayName) {
        m_displayName = displayName;
    }

    /**
     * @return the name of the operator in XCCDF
     */
    public String getDisplayName() {
        return m_displayName;
    }

    /**
     * @return the operator of the XCCDF name, or null for an unknown name
     */
    public static PolicyOperatorType getOperator(String displayName) {
        for (PolicyOperatorType operator : values()) {
            if (operator.m_displayName.equalsIgnoreCase(displayName)) {
                return operator;
            }
        }
        return null;
    }
}
