/*
 * Base request naming one silo profile by ID and by name, each an optional XML attribute read
 * through its getter. The config and delete requests extend it.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SiloProfileInstanceRequest
extends Request {

    protected String m_siloProfileID;

    protected String m_siloProfileName;

    @XmlAttribute(name = "silo-profile-id")
    public String getSiloProfileID() {
        return m_siloProfileID;
    }

    /**
     * Rejects null and empty values but, unlike the config request, lets the ID be replaced.
     */
    public void setSiloProfileID(String siloProfileID) {
        if (siloProfileID == null || siloProfileID.isEmpty()) {
            throw new IllegalArgumentException("The silo profile ID must be specified.");
        }

        m_siloProfileID = siloProfileID;
    }

    @XmlAttribute(name = "name")
    public String getSiloProfileName() {
        return m_siloProfileName;
    }

    /**
     * A non-empty value is required whenever this is called, yet the attribute may be absent,
     * leaving the field null.
     */
    public void setSiloProfileName(String siloProfileName) {
        if (siloProfileName == null || siloProfileName.isEmpty()) {
            throw new IllegalArgumentException("The silo name must be specified.");
        }

        m_siloProfileName = siloProfileName;
    }

}
