/*
 * XML root element for a details request; its EnginePool element names the pool to describe
 * through the name and scope attributes of BaseEnginePool.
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
@XmlRootElement(name = "EnginePoolDetailsRequest")
public class EnginePoolDetailsRequest extends Request {
    protected BaseEnginePool m_baseEnginePool;

    public EnginePoolDetailsRequest() {
        super();
    }

    @XmlElement(name = "EnginePool", required = true)
    public BaseEnginePool getBaseEnginePool() {
        return m_baseEnginePool;
    }

    /**
     * Rejects null with IllegalArgumentException, so a pool set here is never null; the
     * no-argument constructor still leaves the field null until this runs.
     */
    public void setBaseEnginePool(final BaseEnginePool baseEnginePool) {
        if (null == baseEnginePool) {
            throw new IllegalArgumentException("EnginePool cannot be null");
        }

        this.m_baseEnginePool = baseEnginePool;
    }
}
