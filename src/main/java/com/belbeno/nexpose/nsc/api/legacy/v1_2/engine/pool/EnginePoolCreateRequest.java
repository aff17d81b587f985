/*
 * XML root element for a create request, wrapping one EnginePool whose name, scope and engine
 * names describe the pool to create.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType
@XmlRootElement(name = "EnginePoolCreateRequest")
public class EnginePoolCreateRequest extends Request {
    protected EnginePool m_enginePool;

    public EnginePoolCreateRequest() {
        super();
    }

    @XmlElement(name = "EnginePool", required = true)
    public EnginePool getEnginePool() {
        return m_enginePool;
    }

    /**
     * Accepts null; a request without a pool then fails in the assembler with
     * IllegalArgumentException.
     */
    public void setEnginePool(final EnginePool ep) {
        this.m_enginePool = ep;
    }
}
