package com.belbeno.nexpose.scap.cce;

import java.util.Date;

/**
 * The class which provides the publication date, version, and last modified date of the CCE
 * compliance mapping file.
 */
public class CCEComplianceMappingVersion implements Comparable<CCEComplianceMappingVersion> {
    //region Private Members
    private final Date m_date;
    /**
     * The constructor guarantees all three fields are non-null. The Date objects are stored as
     * given.
     */
    private final String m_version;
    private final Date m_lastModified;
    //endregion

    //region Constructor
    /**
     * Initializes a new instance of this class.
     *
     * @param date The publication date of the compliance mapping.
     * @param version The publication version of the compliance mapping.
     * @param lastModified The last modified date of the compliance mapping XML file.
     */
    public CCEComplianceMappingVersion(Date date, String version, Date lastModified) {
        // Rejecting nulls here keeps compareTo free of null checks on its own fields.
        if (date == null) {
            throw new IllegalArgumentException("Date cannot be null.");
        }

        if (version == null) {
            throw new IllegalArgumentException("Version cannot be null.");
        }

        if (lastModified == null) {
            throw new IllegalArgumentException("Last modified cannot be null.");
        }

        m_date = date;
        m_version = version;
        m_lastModified = lastModified;
    }
    //endregion

    //region Public Methods
    /**
     * @return The publication date of the compliance mapping.
     */
    public Date getPublicationDate() {
        return m_date;
    }

    /**
     * @return The publication version of the compliance mapping.
     */
    public String getVersion() {
        return m_version;
    }

    /**
     * @return The last modified date of the compliance mapping.
     */
    public Date getLastModified() {
        return m_lastModified;
    }
    //endregion

    //region Implemented Interface: Comparable
    /**
     * Compares this compliance mapping instance to the provided compliance mapping instance.
     *
     * @param version The compliance mapping instance to compare to this instance.
     * @return Zero if this instance and the provided instance are equal;
     * less than zero if this instance is less than the provided instance;
     * or, greater than zero if this instance is greater than the provided instance.
     */
    @Override
    public int compareTo(CCEComplianceMappingVersion version) {
        // Versions are compared as text, ignoring case, character by character, so "1.10" sorts
        // before "1.9". The publication date only breaks ties. The last modified date is never
        // compared.
        int result = getVersion().compareToIgnoreCase(version.getVersion());
        if (result == 0) {
            result = getPublicationDate().compareTo(version.getPublicationDate());
        }
        // A result of zero does not make equals true, since equals is not overridden.
        return result;
    }
    //endregion
}
