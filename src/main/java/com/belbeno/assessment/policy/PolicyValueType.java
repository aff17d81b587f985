package com.belbeno.assessment.policy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The XCCDF types of a value, with the operators that apply to each.
 */
public enum PolicyValueType {
    NUMBER("number", PolicyOperatorType.values()),
    STRING("string", PolicyOperatorType.EQUALS, PolicyOperatorType.NOT_EQUAL, PolicyOperatorType.PATTERN_MATCH),
    BOOLEAN("boolean", PolicyOperatorType.EQUALS, PolicyOperatorType.NOT_EQUAL);

    private final String m_displayName;
    private final List<PolicyOperatorType> m_operators;

    PolicyValueType(String displayName, PolicyOperatorType... operators) {
        m_displayName = displayName;
        m_operators = Collections.unmodifiableList(Arrays.asList(operators));
    }

    /**
     * @return the name of the type in XCCDF
     */
    public String getDisplayName() {
        return m_displayName;
    }

    /**
     * @return the operators that apply to values of the type
     */
    public List<PolicyOperatorType> getOperators() {
        return m_operators;
    }

    /**
     * @return the type of the XCCDF name, or null for an unknown name
     */
    public static PolicyValueType getType(String displayName) {
        for (PolicyValueType type : values()) {
            if (type.m_displayName.equalsIgnoreCase(displayName)) {
                return type;
            }
        }
        return null;
    }
}
