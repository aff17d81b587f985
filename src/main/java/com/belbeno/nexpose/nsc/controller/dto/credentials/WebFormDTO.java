/*
 * Describes an HTML form as a settable bean and converts it into an HTMLForm, turning each field
 * DTO into an HTMLField. createHTMLForm calls createHTMLFields, so the field set must be present
 * before either is used. The floop and form action values are only stored and exposed; neither
 * reaches the HTMLForm.
 */
package com.belbeno.nexpose.nsc.controller.dto.credentials;

import com.belbeno.net.http.HTMLField;
import com.belbeno.net.http.HTMLForm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WebFormDTO {
    private String m_floop;
    private String m_parentPage;
    private String m_encType;
    private String m_method;
    private String m_name;
    private String m_formAction;
    private String m_action;
    private Set<WebFormFieldDTO> m_fields;
    /**
     * Starts empty rather than null, so a form with no extra attributes still hands a map to
     * HTMLForm unless setExtraAttributes replaces it.
     */
    private Map<String, String> m_extraAttributes = new HashMap<String, String>();

    public String getAction() {
        return m_action;
    }

    public void setAction(String action) {
        m_action = action;
    }

    public String getParentPage() {
        return m_parentPage;
    }

    public void setParentPage(String parentPage) {
        m_parentPage = parentPage;
    }

    public String getEncType() {
        return m_encType;
    }

    public void setEncType(String encType) {
        m_encType = encType;
    }

    public String getMethod() {
        return m_method;
    }

    public void setMethod(String method) {
        m_method = method;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public Set<WebFormFieldDTO> getFields() {
        return m_fields;
    }

    public void setFields(Set<WebFormFieldDTO> fields) {
        m_fields = fields;
    }

    public Map<String, String> getExtraAttributes() {
        return m_extraAttributes;
    }

    public void setExtraAttributes(Map<String, String> extraAttributes) {
        m_extraAttributes = extraAttributes;
    }

    public HTMLForm createHTMLForm() {
        // Passes m_action, not m_formAction, as the action, in the order parent page, name,
        // action, method, encoding type, fields, extra attributes.
        return new HTMLForm(m_parentPage, m_name, m_action, m_method, m_encType, createHTMLFields(), m_extraAttributes);
    }

    public Set<HTMLField> createHTMLFields() {
        Set<HTMLField> fields = new HashSet<HTMLField>();
        // m_fields has no default, so this loop throws NullPointerException until setFields has
        // supplied a set; an empty set gives an empty result, and converted fields that HTMLField
        // treats as equal collapse into one entry.
        for (WebFormFieldDTO field : m_fields) {
          fields.add(field.createHtmlField());
        }
        return fields;
    }

    public String getFormAction() {
        return m_formAction;
    }

    public void setFormAction(String formAction) {
        m_formAction = formAction;
    }

    public String getFloop() {
        return m_floop;
    }

    public void setFloop(String floop) {
        m_floop = floop;
    }
}
