package com.belbeno.nexpose.report;

import com.belbeno.util.ObjectUtils;

import java.util.Locale;

/**
 * Provides detailed information about a report, for a specific locale (i.e. US
 * English, Russian, German, etc.).
 */
public class ReportTemplateDescriptor {
    /** The name of the report template. */
    private String m_name;

    /** The locale of the descriptor (e.g. English, Spanish, German, etc.). */
    private Locale m_locale;

    /** An optional short description or overview of the report template. */
    private String m_summary;

    /** An optional detailed description of the report template. */
    private String m_description;

    /**
     * Constructs a {@code ReportTemplateDescriptor} for the provided name using
     * the attribute values of the provided descriptor.
     *
     * @param name
     *            The name of the report template.
     * @param descriptor
     *            The descriptor whose values are used to populate this
     *            descriptor.
     */
    public ReportTemplateDescriptor(String name,
            ReportTemplateDescriptor descriptor) {
        // The name comes from the argument; locale, summary and description come from descriptor,
        // which must be non-null. This name is stored untrimmed, unlike with setName.
        m_name = name;
        m_locale = descriptor.m_locale;
        m_summary = descriptor.m_summary;
        m_description = descriptor.m_description;
    }

    /**
     * Constructor.
     */
    public ReportTemplateDescriptor() {
        // Name, summary and description start as null.
        m_locale = Locale.US;
    }

    /**
     * Returns the name of the report template.
     *
     * @return The name of the report template.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Sets the name of the report template. A null name is ignored.
     *
     * @param name
     *            The name of the report template.
     */
    public void setName(String name) {
        if (name != null) {
            // The name is trimmed, so "  Audit " is stored as "Audit". A null argument keeps the
            // current name.
            m_name = name.trim();
        }
    }

    /**
     * Returns the locale of the descriptor. The default value is US English.
     *
     * @return The locale of the descriptor.
     */
    public Locale getLocale() {
        return m_locale;
    }

    /**
     * Sets the locale of the descriptor. If the locale is left null, the
     * default value, US English will be set.
     *
     * @param locale
     *            The locale of the descriptor.
     */
    public void setLocale(Locale locale) {
        // Passing null resets the locale to US, so m_locale is never null after this call.
        if (locale == null) {
            locale = Locale.US;
        }

        m_locale = locale;
    }

    /**
     * @return An optional detailed description of the report template.
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * @param description
     *            An optional detailed description of the report template.
     */
    public void setDescription(String description) {
        m_description = description;
    }

    /**
     * @see Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ReportTemplateDescriptor)) {
            return false;
        }

        ReportTemplateDescriptor rhs = (ReportTemplateDescriptor) o;
        // All four fields take part, so descriptors differing only in summary are unequal.
        if (!ObjectUtils.equalsOrNull(m_name, rhs.m_name)) {
            return false;
        }

        if (!ObjectUtils.equalsOrNull(m_locale, rhs.m_locale)) {
            return false;
        }

        if (!ObjectUtils.equalsOrNull(m_summary, rhs.m_summary)) {
            return false;
        }

        if (!ObjectUtils.equalsOrNull(m_description, rhs.m_description)) {
            return false;
        }

        return true;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        return ObjectUtils.hashCode(m_name, m_locale, m_summary, m_description);
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Only name and description are included; locale and summary are left out.
        StringBuilder b = new StringBuilder();
        b.append("Name : " + m_name);
        b.append(" Description :" + m_description);
        return b.toString();
    }
}
