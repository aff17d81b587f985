/*
 * XML root element returning one pool's details, with the EnginePoolDetailsType written as the
 * EnginePool element next to the inherited sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType
@XmlRootElement(name = "EnginePoolDetailsResponse")
public class EnginePoolDetailsResponse extends Response {
    private EnginePoolDetailsType m_enginePoolDetails;

    /**
     * Always throws; responses have to be built through the sync-ID constructor.
     */
    public EnginePoolDetailsResponse() {
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    /**
     * The details stay null until setEnginePoolDetailsType is called, which the details handler
     * does right after construction.
     */
    public EnginePoolDetailsResponse(final String syncID) {
        super(syncID);
    }

    @XmlElement(name = "EnginePool", required = true)
    public EnginePoolDetailsType getEnginePoolDetailsType() {
        return m_enginePoolDetails;
    }

    public void setEnginePoolDetailsType(final EnginePoolDetailsType enginePoolDetails) {
        this.m_enginePoolDetails = enginePoolDetails;
    }

}
