package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.plugin.oval.common.OvalOperationEnumeration;
import com.belbeno.plugin.vulnck.TestException;

/**
 * An entity of a simple value: the value written in the content, or the value of the variable
 * that it refers to, once the variable has one.
 */
public class OvalEntityStateSimpleBaseType extends OvalEntityBaseType {

    private final String m_value;
    private final String m_variableID;
    private String m_variableValue;

    /**
     * @param value the value in the content, null where the entity refers to a variable
     * @param variableID the variable that the entity refers to, or null
     */
    public OvalEntityStateSimpleBaseType(String name, OvalOperationEnumeration operation, String value, String variableID) {
        super(name, operation);
        m_value = value;
        m_variableID = variableID;
    }

    public String getVariableID() {
        return m_variableID;
    }

    public void setVariableValue(String variableValue) {
        m_variableValue = variableValue;
    }

    /**
     * @return the value of the entity
     * @throws TestException if the entity refers to a variable that has no value
     */
    public Object resolve() throws TestException {
        if (m_variableID == null) {
            return m_value == null ? "" : m_value;
        }
        if (m_variableValue == null) {
            throw new TestException("The entity " + getName() + " refers to the variable " + m_variableID + ", which has no value.");
        }
        return m_variableValue;
    }
}
