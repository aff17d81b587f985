/*
 * Describes one form field for JSON binding and converts it to an HTMLField; unrecognised JSON
 * properties are logged instead of being bound.
 */
package com.belbeno.nexpose.nsc.controller.dto.credentials;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.http.HTMLField;

import java.util.HashMap;

public class WebFormFieldDTO{

    private String m_name;
    private String m_value;
    private String m_type;
    private boolean m_checked;
    private boolean m_dynamic;

    /**
     * Never replaced, since there is no setter; entries can only be added through the map that
     * getAttributes returns, and createHtmlField does not pass them on.
     */
    private final HashMap<String, String> m_attributes = new HashMap<>();

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }

    public String getType() {
        return m_type;
    }

    public void setType(String type) {
        m_type = type;
    }

    public boolean isChecked() {
        return m_checked;
    }

    public void setChecked(boolean checked) {
        m_checked = checked;
    }

    public boolean isDynamic() {
        return m_dynamic;
    }

    public void setDynamic(boolean dynamic) {
        m_dynamic = dynamic;
    }

    public HashMap<String, String> getAttributes() {
        return m_attributes;
    }

    public HTMLField createHtmlField() {
        return new HTMLField(m_name, m_value, m_type, m_checked, m_dynamic);
    }

    /**
     * Jackson sends every JSON property that has no matching setter here, so it is logged at info
     * level and dropped rather than failing deserialization; for example "label" with "User" logs
     * key label and value User.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        LoggerConstants.DEFAULT_LOGGER.info("Unknown property key = {}, value = {}.", key, value);
    }
}
