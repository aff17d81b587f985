package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the base class for a request that returns a value about a particular silo.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SiloInstanceRequest extends Request {
    /**
     * Null until set. When the attribute is missing, the no-arg path leaves it null, so handlers
     * check it again.
     */
    protected String m_siloID;

    /**
     * Gets the identifier of the silo.
     * @return The identifier of the silo.
     */
    @XmlAttribute(name = "silo-id", required = true)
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
}
