/*
 * Base request carrying one SiloProfileConfig element. With field access disabled, it is bound to
 * XML only through the annotated getter and its setter. The create request extends it.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SiloProfileConfigInstanceRequest
    extends Request {

    protected SiloProfileConfig m_siloProfileConfig;

    @XmlElement(name = "SiloProfileConfig", required = true)
    public SiloProfileConfig getSiloProfileConfig() {
        return m_siloProfileConfig;
    }

    public void setSiloProfileConfig(SiloProfileConfig siloProfileConfig) {
        if (siloProfileConfig == null) {
            throw new IllegalArgumentException("The silo profile configuration cannot be null.");
        }
        // The config is write-once: a second set, even with the same object, throws
        // IllegalStateException, so a request's config cannot be swapped after it is first filled
        // in.
        if (m_siloProfileConfig != null) {
            throw new IllegalStateException(
                "The silo profile configuration has already been set. It cannot be reset.");
        }
        
        m_siloProfileConfig = siloProfileConfig;
    }

}
