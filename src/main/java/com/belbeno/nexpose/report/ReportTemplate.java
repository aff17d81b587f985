package com.belbeno.nexpose.report;

import com.belbeno.contracts.Contracts;
import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.nex.nsc.report.ReportTemplateID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class represents a report template.
 */
public class ReportTemplate implements Serializable, Comparable<ReportTemplate>, IIdentifiable<ReportTemplateID> {
    private static final long serialVersionUID = 7532965133432870773L;

    /** The report's id. */
    private ReportTemplateID m_id;

    
    /** The report's type. */
    private ReportTemplateType m_templateType;

    /** The report's list of dataReportAttributes. */
    private List<ReportAttribute> m_dataReportAttributes;

    /** The report's list of descriptors, one for each locale supported. */
    private Map<Locale, ReportTemplateDescriptor> m_descriptorsByLocale;

    /** The report's list of sections. */
    private List<ReportSectionConfig> m_reportSections;

    /** The report's show device Names. */
    private boolean m_enableNodeName;

    /** The map of properties associated with the report's sections. */
    private Map<String, String> m_reportSectionProps;
    /** The built in flag for this report template. */
    private boolean m_isBuiltin = false;

    /** The global flag for this report template. */
    private boolean m_isGlobal = false;

    /** The editable flag for this report template. */
    private boolean m_editable = true;

    /** The deprecated flag for this report template. */
    private boolean m_deprecated = false;

    /** Constructor. */
    public ReportTemplate() {
        // New templates share the placeholder NEW_TEMPLATE_ID. Unsaved templates are therefore
        // equal to each other and share a hash code until setID is called.
        m_id = ReportTemplateID.NEW_TEMPLATE_ID;
        m_templateType = ReportTemplateType.DOCUMENT;
        m_dataReportAttributes = new ArrayList<ReportAttribute>();
        m_descriptorsByLocale = new HashMap<Locale, ReportTemplateDescriptor>();
        m_reportSections = new ArrayList<ReportSectionConfig>();
        m_reportSectionProps = new HashMap<String, String>();
        m_enableNodeName = false;

    }

    /**
     * The collections are copied shallowly, so attributes, descriptors and section configs are
     * shared with the source. The copy gets the placeholder ID. The builtin, global, editable and
     * deprecated flags are not copied and keep their field defaults.
     */
    public ReportTemplate(ReportTemplate that) {
        if (that == null) {
            throw new IllegalArgumentException("Template to copy cannot be null");
        }

        m_id = ReportTemplateID.NEW_TEMPLATE_ID;
        m_templateType = that.getType();
        m_dataReportAttributes = new ArrayList<ReportAttribute>(that.m_dataReportAttributes);
        m_descriptorsByLocale = new HashMap<Locale, ReportTemplateDescriptor>(that.m_descriptorsByLocale);
        m_reportSections = new ArrayList<ReportSectionConfig>(that.m_reportSections);
        m_reportSectionProps = new HashMap<String, String>(that.m_reportSectionProps);
        m_enableNodeName = that.m_enableNodeName;
    }

    public boolean isEditable() {
        return m_editable;
    }

    public void setEditable(boolean editable) {
        this.m_editable = editable;
    }

    public boolean isBuiltIn() {
        return m_isBuiltin;
    }

    public void setBuiltIn(boolean isBuiltin) {
        m_isBuiltin = isBuiltin;
    }

    public boolean isGlobal() {
        return m_isGlobal;
    }

    public void setGlobal(boolean isGlobal) {
        m_isGlobal = isGlobal;
    }

    public boolean isDeprecated() {
        return this.m_deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.m_deprecated = deprecated;
    }

    /**
     * Sets the assigned ID for the report.
     *
     * @param id The report's id.
     */
    public void setID(final ReportTemplateID id) {
        this.m_id = Contracts.nonNullValue(id, "id");
    }

    /**
     * @return The type of the template. This may be changed based on the need
     */
    public ReportTemplateType getType() {
        return m_templateType;
    }

    /**
     * @param type The type of the template. This may be changed based on the need
     */
    public void setType(final ReportTemplateType type) {
        if (type == null) {
            throw new IllegalArgumentException("The report template type parameter cannot be null.");
        }

        m_templateType = type;
    }

    /**
     * @return All the dataReportAttributes associated with this report.
     */
    public List<ReportAttribute> getAttributes() {
        // This is a read-only view, so changes go through the add, insert and remove methods and
        // the no-duplicate rule holds.
        return Collections.unmodifiableList(m_dataReportAttributes);
    }

    /**
     * Adds an attribute if it does not already exist in the report.
     *
     * @param attr the attribute to add
     */
    public void addAttribute(ReportAttribute attr) {
        if (attr == null) {
            throw new IllegalArgumentException("Attribute passed was null.");
        }

        // Duplicates are detected with ReportAttribute.equals. Adding an attribute that is already
        // present does nothing.
        if (!m_dataReportAttributes.contains(attr)) {
            m_dataReportAttributes.add(attr);
        }
        return;
    }

    /**
     * Inserts an attribute if it does not already exist in the report.
     *
     * @param attr the attribute to insert
     * @param index the position at which to insert the attribute
     */
    public void insertAttribute(final ReportAttribute attr, final int index) {
        if (attr == null) {
            throw new IllegalArgumentException("Attribute inserted was null.");
        }

        // index may equal size, which appends. For example, with 3 attributes the valid indexes
        // are 0 to 3.
        if (index < 0 || index > m_dataReportAttributes.size()) {
            throw new IllegalArgumentException("Invalid insertion index.");
        }

        // A duplicate is ignored even at a valid index, so the existing attribute keeps its
        // position.
        if (!m_dataReportAttributes.contains(attr)) {
            m_dataReportAttributes.add(index, attr);
        }
        return;
    }

    /**
     * Remove an attribute
     *
     * @param attr the attribute to remove
     */
    public void removeAttribute(ReportAttribute attr) {
        // Removing an absent attribute leaves the list unchanged.
        m_dataReportAttributes.remove(attr);
    }

    /**
     * Get a report title description for the specified locale
     *
     * @param locale the locale of the descriptor
     * @return the descriptor for the locale, or null if there is none.
     */
    public ReportTemplateDescriptor getDescriptor(final Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("The locale cannot be null");
        }
        // Only an exact locale key matches. If the template holds only Locale.US, a lookup for
        // Locale.ENGLISH returns null.
        return m_descriptorsByLocale.get(locale);
    }

    /**
     * The default will be the default locale or English/US
     *
     * @return the default descriptor.
     */
    public ReportTemplateDescriptor getDescriptor() {
        // The default will be the default locale or English
        // uses by default on the server
        ReportTemplateDescriptor desc = (ReportTemplateDescriptor) m_descriptorsByLocale.get(Locale.getDefault());
        // The fallback order is the JVM default locale, then Locale.US, then any stored
        // descriptor; the result is null only when none are stored. The last step takes the first
        // entry in HashMap iteration order, which is not fixed.
        if (desc == null) {
            // default not found in default locale so get English or first available
            desc = (ReportTemplateDescriptor) m_descriptorsByLocale.get(Locale.US);
            if (desc == null) {
                if (m_descriptorsByLocale.size() != 0) {
                    // Get any locale
                    return (ReportTemplateDescriptor) m_descriptorsByLocale.values().iterator().next();
                }
            }
        }
        return desc;
    }

    /**
     * We can have a descriptor per locale. A null descriptor is ignored.
     *
     * @param descriptor
     */
    public void setDescriptor(final ReportTemplateDescriptor descriptor) {
        if (descriptor != null) {
            // Descriptors are keyed by their own locale, so a later descriptor with the same
            // locale replaces the earlier one.
            m_descriptorsByLocale.put(descriptor.getLocale(), descriptor);
        }
    }

    /**
     * We can have a descriptor per locale.
     *
     * @param desc
     */
    public void addDescriptor(final ReportTemplateDescriptor desc) {
        // desc must be non-null, because its locale is read before the put.
        m_descriptorsByLocale.put(desc.getLocale(), desc);
    }

    /**
     * @return Each ReportSectionConfig holds the name of a section and
     *         a map of properties for that section.
     */
    public Iterator<ReportSectionConfig> getReportSections() {
        // The iterator runs over the live list, so its remove() takes the section out of the
        // template.
        return m_reportSections.iterator();
    }

    /**
     * @param sections The complete set of sections, properties for
     *            that section will be stored in the values, each property will
     *            be an entry in the Map in the value of this map.
     */
    public void setReportSections(List<ReportSectionConfig> sections) {
        // The list is cleared first, so it ends up holding exactly the given sections; null leaves
        // it empty.
        m_reportSections.clear();
        if (sections != null) {
            m_reportSections.addAll(sections);
        }
    }

    /**
     * @param sectionName the name of the section
     * @return whether the report contains a section with the given name.
     */
    public boolean hasReportSection(String sectionName) {
        for (ReportSectionConfig section : m_reportSections) {
            if (section.getName().equals(sectionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param sectionName the name of the section
     * @return the first section with the given name, or null if there is none.
     */
    public ReportSectionConfig getReportSection(String sectionName) {
        for (ReportSectionConfig section : m_reportSections) {
            if (section.getName().equals(sectionName)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Adds a section to the report if it is not already present. If the section is null, it is not added.
     *
     * @param config the section to be added
     */
    public void addReportSection(ReportSectionConfig config) {
        // Duplicates are judged by ReportSectionConfig.equals, which also compares class and
        // properties. The same name with different properties can therefore be added twice, and
        // getReportSection returns the earlier one.
        if (config != null && !m_reportSections.contains(config)) {
            m_reportSections.add(config);
        }
        return;
    }

    /**
     * @return the names of the properties for sections in the report.
     */
    public Iterator<String> getReportSectionPropertyNames() {
        return m_reportSectionProps.keySet().iterator();
    }

    /**
     * @param propertyName
     * @return the values for a given property name.
     */
    public String getReportSectionProperty(String propertyName) {
        return m_reportSectionProps.get(propertyName);
    }

    /**
     * Adds a property to a report section.
     *
     * @param prop
     * @param value
     */
    public void addReportSectionProperty(String prop, String value) {
        if (prop == null) {
            throw new IllegalArgumentException("The property name was null");
        }

        // A null value is accepted and replaces any earlier value under the same name.
        m_reportSectionProps.put(prop, value);
    }

    /**
     * @return True if the NodeName is enabled.
     */
    public boolean isNodeNameEnabled() {
        return m_enableNodeName;
    }

    /**
     * @param enable whether the NodeName is enabled
     */
    public void setNodeNameEnabled(boolean enable) {
        m_enableNodeName = enable;
    }

    public boolean isDataType() {
        return this.m_templateType == ReportTemplateType.DATA;
    }

    @Override
    public ReportTemplateID getID() {
        return this.m_id;
    }

    @Override
    public int hashCode() {
        // Only the ID is hashed, matching equals and compareTo.
        return m_id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ReportTemplate) {
            // Two templates are equal exactly when their IDs compare equal; sections, attributes
            // and descriptors are ignored.
            return compareTo((ReportTemplate) obj) == 0;
        }

        return false;
    }

    public boolean containsRTFRestrictedSection() {
        for (ReportSectionConfig section : m_reportSections) {
            if (section.isRTFRestricted()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int compareTo(final ReportTemplate other) {
        // other must be non-null.
        return m_id.compareTo(other.m_id);
    }
}
