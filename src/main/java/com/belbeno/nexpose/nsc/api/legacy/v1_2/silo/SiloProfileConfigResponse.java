/*
 * Response wrapping one SiloProfileConfig under the root element SiloProfileConfigResponse, next
 * to the sync ID held by the Response base class.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "SiloProfileConfigResponse")
public class SiloProfileConfigResponse
    extends Response {

    private SiloProfileConfig m_siloProfileConfig;

    /**
     * This constructor always throws after the base call, so a usable instance comes only from the
     * two-argument constructor.
     */
    public SiloProfileConfigResponse() {
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    public SiloProfileConfigResponse(String syncID, SiloProfileConfig siloProfileConfig) {
        super(syncID);
        setSiloProfileConfig(siloProfileConfig);
    }

    @XmlElement(name = "SiloProfileConfig", required = true)
    public SiloProfileConfig getSiloProfileConfig() {
        return m_siloProfileConfig;
    }

    public void setSiloProfileConfig(SiloProfileConfig siloProfileConfig) {
        // Null is rejected here, and the constructor goes through this setter, so a built response
        // always holds a config; unlike the request, it may be replaced later.
        if (siloProfileConfig == null ) {
            throw new IllegalArgumentException("The silo profile configuration must be specified.");
        }
        
        m_siloProfileConfig = siloProfileConfig;
    }

}
