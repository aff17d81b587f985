/*
 * XML root element for a delete request; its EnginePool element is read as a BaseEnginePool, so
 * only the name and scope attributes identify the pool to remove.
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
@XmlRootElement(name = "EnginePoolDeleteRequest")
public class EnginePoolDeleteRequest extends Request {

    protected BaseEnginePool m_baseEnginePool;

    public EnginePoolDeleteRequest() {
        super();
    }

    @XmlElement(name = "EnginePool", required = true)
    public BaseEnginePool getBaseEnginePool() {
        return m_baseEnginePool;
    }

    /**
     * Unlike the details request's setter, this one has no null check.
     */
    public void setBaseEnginePool(final BaseEnginePool baseEnginePool) {
        this.m_baseEnginePool = baseEnginePool;
    }
}
