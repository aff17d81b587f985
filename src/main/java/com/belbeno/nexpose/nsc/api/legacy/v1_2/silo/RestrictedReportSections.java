package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a collection of {@link RestrictedReportSection} objects.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class RestrictedReportSections {
    /**
     * Never null: the no-arg constructor starts with an empty list and the setter refuses null.
     */
    protected List<RestrictedReportSection> m_restrictedReportSections;

    /**
     * Creates an instance of a {@code RestrictedReportSections} object. All properties are <c>null</c> or empty.
     */
    public RestrictedReportSections() {
        // Initialize the object.
        m_restrictedReportSections = new ArrayList<>();
    }

    /**
     * Creates an instance of a {@code RestrictedReportSections} object.
     * @param restrictedReportSections The list of {@link RestrictedReportSection} objects. The value cannot be {@code
     * null}.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public RestrictedReportSections(List<RestrictedReportSection> restrictedReportSections) {
        // Goes through the setter so that a null list throws IllegalArgumentException here too.
        setRestrictedReportSections(restrictedReportSections);
    }

    /**
     * Gets the list of {@link RestrictedReportSection} objects.
     * @return The list of {@link RestrictedReportSection} objects.
     */
    @XmlElement(name = "RestrictedReportSection")
    public List<RestrictedReportSection> getRestrictedReportSections() {
        // Returns the stored list itself, so changes made by the caller show up in this object.
        return m_restrictedReportSections;
    }

    /**
     * Sets the list of {@link RestrictedReportSection} objects.
     * @param restrictedReportSections The list of {@link RestrictedReportSection} objects. The value cannot be {@code
     * null}.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public void setRestrictedReportSections(List<RestrictedReportSection> restrictedReportSections) {
        if (restrictedReportSections == null) {
            throw new IllegalArgumentException("The restricted report sections must be specified.");
        }

        // The list is kept as given, not copied, so the caller and this object share it from here
        // on.
        m_restrictedReportSections = restrictedReportSections;
    }

    /**
     * Adds the specified {@link RestrictedReportSection} to the list of existing objects.
     * @param restrictedReportSection The {@link RestrictedReportSection} to add to the list. The value cannot be {@code
     * null}.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public void addRestrictedReportSections(RestrictedReportSection restrictedReportSection) {
        // Null entries are refused, so every element of the list is non-null when added through
        // this method.
        if (restrictedReportSection == null) {
            throw new IllegalArgumentException("The restrcited report sections must be specified.");
        }

        // Add the object.
        m_restrictedReportSections.add(restrictedReportSection);
    }
}
