/*
 * XML root element answering a create request, with the new pool's ID written as the "id"
 * attribute next to the inherited sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType
@XmlRootElement(name = "EnginePoolCreateResponse")
public class EnginePoolCreateResponse extends Response {
    protected long m_enginePoolID;

    /**
     * Always throws, so responses have to be built through one of the sync-ID constructors.
     */
    public EnginePoolCreateResponse() {
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    /**
     * Leaves the pool ID at its default of 0 until setEnginePoolID is called.
     */
    public EnginePoolCreateResponse(final String syncID) {
        super(syncID);
    }

    public EnginePoolCreateResponse(final String syncID, final long enginePoolID) {
        super(syncID);
        this.m_enginePoolID = enginePoolID;
    }

    /**
     * The schema declares a positive integer; the field is a long, and the create handler passes
     * the int ID returned by the service.
     */
    @XmlAttribute(name = "id", required = true)
    @XmlSchemaType(name = "positiveInteger")
    public long getEnginePoolID() {
        return m_enginePoolID;
    }

    public void setEnginePoolID(final long enginePoolID) {
        this.m_enginePoolID = enginePoolID;
    }
}
