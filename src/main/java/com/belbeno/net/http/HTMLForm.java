package com.belbeno.net.http;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An HTML form: the page that holds it, its name, action, method, encoding type and fields.
 */
public class HTMLForm implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_parentPage;
    private final String m_name;
    private final String m_action;
    private final String m_method;
    private final String m_encType;
    private final Set<HTMLField> m_fields;
    private final Map<String, String> m_extraAttributes;

    public HTMLForm(String parentPage, String name, String action, String method, String encType, Set<HTMLField> fields) {
        this(parentPage, name, action, method, encType, fields, Collections.emptyMap());
    }

    public HTMLForm(String parentPage, String name, String action, String method, String encType, Set<HTMLField> fields,
                    Map<String, String> extraAttributes) {
        m_parentPage = parentPage;
        m_name = name;
        m_action = action;
        m_method = method;
        m_encType = encType;
        m_fields = fields == null ? new LinkedHashSet<>() : new LinkedHashSet<>(fields);
        m_extraAttributes = extraAttributes == null ? new LinkedHashMap<>() : new LinkedHashMap<>(extraAttributes);
    }

    /**
     * @return the URL that the form posts to: its action resolved against the page that holds it
     */
    public String getActionURL() {
        if (m_action == null) {
            return m_parentPage;
        }
        try {
            return m_parentPage == null ? m_action : new URI(m_parentPage).resolve(m_action).toString();
        } catch (IllegalArgumentException | java.net.URISyntaxException e) {
            return m_action;
        }
    }

    /**
     * @return the fields
     */
    public Set<HTMLField> getFields() {
        return m_fields;
    }

    /**
     * @return the encoding type
     */
    public String getEncType() {
        return m_encType;
    }

    /**
     * @return the method
     */
    public String getMethod() {
        return m_method;
    }

    /**
     * @return the page that holds the form
     */
    public String getParentPage() {
        return m_parentPage;
    }

    /**
     * @return the name
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return the action
     */
    public String getAction() {
        return m_action;
    }

    /**
     * @return the other attributes of the form element
     */
    public Map<String, String> getExtraAttributes() {
        return m_extraAttributes;
    }
}
