package com.belbeno.nexpose.report;

import com.belbeno.util.ObjectUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Object representation for specifying a report section to be included within a
 * report.
 */
public class ReportSectionConfig {
    /** The name of the report section. */
    private String              m_name;

    /**
     * Reference to the report section class. If the non-cumulative reports
     * feature is enabled then this references report section classes in the
     * {@code com.belbeno.nexpose.report} package. If the feature is not enabled
     * then this class references report section classes in the
     * {@code com.belbeno.nexpose.report.cumulative} package.
     */
    private Class<?>            m_clazz;

    /** An optional map of persisted properties of the report section. */
    private Map<String, String> m_properties;

    /**
     * Names of sections which require that RTF is not selected for inclusion in
     * the report template.
     */
    private static final Set<String> ms_RTFRestrictedSections = new HashSet<String>();

    /**
     * Names of sections that should be filtered by the same value as the
     * Vulnerabilities section of the template.
     */
    private static final Set<String> ms_vulnerabilityFilterSections = new HashSet<String>();

    
    static {
        // Names here must match a section's m_name exactly, since isRTFRestricted is a
        // case-sensitive set lookup. A name added with different casing is never treated as
        // restricted.
        ms_RTFRestrictedSections.add("PCIVulnerabilitiesNotedV12");
        ms_RTFRestrictedSections.add("PCISpecialNotesV12");
        ms_RTFRestrictedSections.add("PCIAttestationReportV12");
        
        // The same exact-name matching applies to isVulnerabilityFilterSupported.
        ms_vulnerabilityFilterSections.add("VulnerabilityDetailListing");
        ms_vulnerabilityFilterSections.add("ServiceListing");
        ms_vulnerabilityFilterSections.add("VulnerabilityIndex");
        ms_vulnerabilityFilterSections.add("RemediationPlan");
        ms_vulnerabilityFilterSections.add("VulnerabilityExceptions");
        ms_vulnerabilityFilterSections.add("VulnerabilityReportCard");
        ms_vulnerabilityFilterSections.add("VulnerabilityReportCardByNode");
        ms_vulnerabilityFilterSections.add("VulnerabilityErrorListing");
    }

    /**
     * @param name
     *            The name of the section.
     * @param properties
     *            The persisted properties of the section.
     * @throws ClassNotFoundException
     *             if the class of the report section can not be loaded
     */
    public ReportSectionConfig(String name, Map<String, String> properties)
            throws ClassNotFoundException {
        m_name = name;

        // The flag is read again on every construction, not cached. Two configs built under
        // different property values can load different classes for one name, and then equals
        // treats them as unequal. An unset property parses as false, so the cumulative package is
        // the default.
        if (Boolean.parseBoolean(System.getProperty(
                "com.belbeno.enable.non.cumulative.reports"))) {
            // The name is appended to the package as it stands, so it must be a simple class name.
            // For example, "ServiceListing" loads com.belbeno.nexpose.report.ServiceListing. A name
            // with no matching class makes the constructor throw ClassNotFoundException.
            m_clazz = Class.forName("com.belbeno.nexpose.report." + m_name);
        } else {
            m_clazz = Class.forName(
                    "com.belbeno.nexpose.report.cumulative." + m_name);
        }
        // The map is kept by reference. Changes made by the caller show up here, and setProperty
        // writes into the caller's map.
        m_properties = properties;
    }

    /**
     * @return The report section name.
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return The names of all properties set for the report section.
     */
    public Iterator<String> getPropertyNames() {
        // A null property map is treated as having no properties.
        if (m_properties == null) {
            return Collections.emptyIterator();
        }

        // This iterates the live key set of the stored map.
        return m_properties.keySet().iterator();
    }

    /**
     * @return A map containing the list of available propertyNames against
     *         their
     *         propertyvalues taken from the report template of this section.
     */
    public Map<String, String> getProperties() {
        // Callers get a new map, so changing the result does not alter this config.
        if (m_properties == null) {
            return new HashMap<String, String>();
        }

        return new HashMap<String, String>(m_properties);
    }

    /**
     * @param name
     *            The name of the property.
     * @return The value of the specified property, if one is set. Null
     *         otherwise.
     */
    public String getProperty(String name) {
        if (m_properties == null) {
            return null;
        }

        return m_properties.get(name);
    }

    /**
     * @param name
     *            The name of the property.
     * @param value
     *            The value of the property.
     */
    public void setProperty(String name, String value) {
        // The map is created on first write, so a config built with null properties can still take
        // properties.
        if (m_properties == null) {
            m_properties = new HashMap<String, String>();
        }

        m_properties.put(name, value);
    }

    /**
     * @return A new instance of the associated report section.
     * @throws InstantiationException
     *             if an error occurred creating a new instance and attach the
     *             specified section properties to the instance
     * @throws IllegalAccessException
     *             if an error occurred creating a new instance and attach the
     *             specified section properties to the instance
     */
    public ReportSection newInstance()
            throws InstantiationException, IllegalAccessException {
        // The loaded class needs an accessible no-arg constructor. It must also implement
        // ReportSection, or the cast throws ClassCastException.
        ReportSection section = (ReportSection) m_clazz.newInstance();
        // getPropertyNames returns an empty iterator for a null map, so the map lookup below runs
        // only when the map exists.
        Iterator<String> i = getPropertyNames();
        while (i.hasNext()) {
            String name = (String) i.next();
            section.setProperty(name, m_properties.get(name));
        }

        return section;
    }

    /**
     * Returns whether the section is subject to any RTF-related restrictions,
     * such as rich text, etc.
     *
     * @return Whether there are RTF-related restrictions to this section.
     */
    public boolean isRTFRestricted() {
        return ms_RTFRestrictedSections.contains(m_name);
    }

    /**
     * @return If this report section requires a baseline to be available.
     */
    public boolean isBaselineRequired() {
        // Exact, case-sensitive name match, as in the checks below.
        return m_name.equals("BaselineComparison");
    }

    /**
     * @return If this report section requires risk trend information to be
     *         available.
     */
    public boolean isRiskTrendRequired() {
        return m_name.equals("RiskTrendReportSection") || m_name.equals("ExecutiveSummary");
    }
    
    /**
     * @return If this report section supports filtering by assets and
     *         vulnerabilities.
     */
    public boolean isVulnerabilityFilterSupported() {
        return ms_vulnerabilityFilterSections.contains(m_name);
    }
    
    /**
     * The hash code for a report section configuration is its name.
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashing only the name agrees with equals, because equal configs always have equal names.
        return m_name.hashCode();
    }

    /**
     * Report section configurations are equal if and only if their section
     * names, associated report sections, and persisted properties are equal.
     *
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null.
        if (!(o instanceof ReportSectionConfig)) {
            return false;
        }

        ReportSectionConfig config = (ReportSectionConfig) o;
        if (!m_name.equals(config.m_name)) {
            return false;
        }

        if (!m_clazz.equals(config.m_clazz)) {
            return false;
        }

        // Properties are compared last, after the name and class checks.
        return ObjectUtils.equalsOrNull(m_properties, config.m_properties);
    }
}
