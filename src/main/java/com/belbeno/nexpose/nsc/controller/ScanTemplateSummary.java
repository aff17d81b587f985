package com.belbeno.nexpose.nsc.controller;

import java.util.List;

/**
 * Summary of a scan template operation, holding either a single value or a list of values.
 */
public class ScanTemplateSummary {

    /**
     * The type of the value.
     */
    public enum SummaryType {
        /** The value contains a single id. */
        ID("id"),
        /** The value contains a list of ids. */
        ID_LIST("id-list"),

        /** The value contains a single template. */
        TEMPLATE("template"),
        /** The value contains a list of templates. */
        TEMPLATE_LIST("template-list"),

        /** The summary contains an error message. */
        ERROR("error"),
        /** The summary contains a group of error messages. */
        ERROR_LIST("error-list");

        /** The name of the type. */
        private final String m_name;

        /**
         * @param name The name of the value type.
         */
        SummaryType(String name) {
            m_name = name;
        }

        /**
         * @return The name of the value type.
         */
        private String getName() {
            // This is private, but the outer class's constructors can still call it because the
            // enum is nested.
            return m_name;
        }
    }

    /** The value of the summary.  Valid only when the type field contains one of the non-list values. */
    private String m_value;

    /** The value of the summary.  Valid only when the type field contains one of the X_LIST values. */
    private List<String> m_valueList;

    /** The type of the summary. */
    private SummaryType m_type;

    /**
     * Type and both values start out null. The setters do not enforce the type/value pairing, so
     * code using them must keep the type consistent with the value field it sets.
     */
    public ScanTemplateSummary() {
    }

    /**
     * @param type  The type of the value.  Must not be one of the X_LIST values.
     * @param value The value of the summary.
     */
    public ScanTemplateSummary(final SummaryType type, final String value) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }
        // Whether a type counts as a list is decided by the "-list" suffix of its name, so a new
        // list constant needs a name ending in "-list" or this constructor will accept it.
        if (type.getName().endsWith("-list")) {
            throw new IllegalArgumentException("Type cannot be " + "list");
        }
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }

        m_type = type;
        m_value = value;
    }

    /**
     * @param type   The type of the value.  Must be one of the X_LIST values.
     * @param values The values of the summary.
     */
    public ScanTemplateSummary(final SummaryType type, final List<String> values) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }
        // This is the mirror of the suffix test in the single-value constructor. Each type is
        // accepted by exactly one of the two constructors.
        if (!type.getName().endsWith("-list")) {
            throw new IllegalArgumentException("Type must be " + "list");
        }
        if (values == null) {
            throw new IllegalArgumentException("valueList cannot be null");
        }

        m_type = type;
        // The caller's list is kept by reference, so later changes to it show through
        // getValueList.
        m_valueList = values;
    }

    /**
     * @return The type of the value.
     */
    public SummaryType getType() {
        return m_type;
    }

    /**
     * @return The value of the summary.
     */
    public String getValue() {
        return m_value;
    }

    /**
     * @return The list of values of the summary.
     */
    public List<String> getValueList() {
        return m_valueList;
    }

    /**
     * @param type The type of the summary.
     */
    public void setType(final SummaryType type) {
        m_type = type;
    }

    /**
     * @param value The value of the summary.
     */
    public void setValue(final String value) {
        m_value = value;
    }

    /**
     * @param valueList The list of values of the summary.
     */
    public void setValueList(final List<String> valueList) {
        m_valueList = valueList;
    }
}
