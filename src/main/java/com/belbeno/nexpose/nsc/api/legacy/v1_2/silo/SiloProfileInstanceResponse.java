/*
 * Base response reporting one silo profile ID as a required XML attribute next to the sync ID; the
 * create response extends it.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SiloProfileInstanceResponse
    extends Response {

    protected String m_siloProfileID;

    SiloProfileInstanceResponse() {
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    /**
     * Leaves the ID null so a subclass can set it once afterwards.
     */
    public SiloProfileInstanceResponse(String syncID) {
        super(syncID);
    }

    public SiloProfileInstanceResponse(String syncID, String siloProfileID) {
        super(syncID);
        setSiloProfileID(siloProfileID);
    }

    @XmlAttribute(name = "silo-profile-id", required = true)
    public String getSiloProfileID() {
        return m_siloProfileID;
    }

    public void setSiloProfileID(String siloProfileID) {
        if (siloProfileID == null || siloProfileID.isEmpty()) {
            throw new IllegalArgumentException("The silo profile ID must be specified.");
        }
        // The ID is write-once: a second call throws IllegalStateException. For example, building
        // with the two-argument constructor and then calling this setter fails.
        if (m_siloProfileID != null) {
            throw new IllegalStateException(
                "The silo profile ID has already been specified. It cannot be respecified.");
        }

        m_siloProfileID = siloProfileID;
    }

}
