package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the silo information.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SiloData {
    /**
     * With the no-arg constructor all four fields stay null. Only the four-argument constructor
     * and the setters enforce values.
     */
    protected String m_siloID;
    protected String m_name;
    protected String m_description;
    protected String m_siloProfileID;

    /**
     * Creates an instance of a {@code SiloData} object. All properties are <c>null</c> or empty.
     */
    public SiloData() {}

    /**
     * Creates an instance of a {@code SiloData} object.
     * @param siloID The identifier of the silo. The value cannot be {@code null}.
     * @param name The silo name. The value cannot be {@code null}.
     * @param description The silo description. The value can be {@code null}.
     * @param siloProfileID The silo profile identifier. The value cannot be {@code null}.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public SiloData(String siloID, String name, String description, String siloProfileID) {
        // Setters run in this order and the first bad value throws, so the ID is checked before
        // the name.
        setSiloID(siloID);
        setName(name);
        setDescription(description);
        setSiloProfileID(siloProfileID);
    }

    /**
     * Gets the identifier of the silo.
     * @return The identifier of the silo.
     */
    @XmlAttribute(name = "id", required = true)
    public String getSiloID() {
        return m_siloID;
    }

    /**
     * Sets the identifier of the silo.
     * @param siloID The identifier of the silo. The value cannot be {@code null} or empty.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public void setSiloID(String siloID) {
        // Empty strings are refused as well as null.
        if (siloID == null || siloID.isEmpty()) {
            throw new IllegalArgumentException("The silo ID must be specified.");
        }

        m_siloID = siloID;
    }

    /**
     * Gets the name of the silo.
     * @return The name of the silo.
     */
    @XmlAttribute(name = "name", required = true)
    public String getName() {
        return m_name;
    }

    /**
     * Sets the name of the silo.
     * @param name The name of the silo. The value cannot be {@code null} or empty.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public void setName(String name) {
        // Empty strings are refused as well as null.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("The silo name must be specified.");
        }

        m_name = name;
    }

    /**
     * Gets the description of the silo.
     * @return The description of the silo.
     */
    @XmlAttribute(name = "description")
    public String getDescription() {
        return m_description;
    }

    /**
     * Sets the description of the silo.
     * @param description The description of the silo. The value can be {@code null} or empty.
     */
    public void setDescription(String description) {
        // No check is made; null and empty text are stored as given.
        m_description = description;
    }

    /**
     * Gets the identifier of the silo profile.
     * @return The identifier of the silo profile.
     */
    @XmlAttribute(name = "silo-profile-id", required = true)
    public String getSiloProfileID() {
        return m_siloProfileID;
    }

    /**
     * Sets the identifier of the silo profile.
     * @param siloProfileID The identifier of the silo profile. The value cannot be {@code null} or empty.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public void setSiloProfileID(String siloProfileID) {
        // Empty strings are refused as well as null.
        if (siloProfileID == null || siloProfileID.isEmpty()) {
            throw new IllegalArgumentException("The silo profile ID must be specified.");
        }

        m_siloProfileID = siloProfileID;
    }
}
