package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Engine Pool object to reference and create Engine Pools.
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType
public class EnginePool extends BaseEnginePool {
    /**
     * List of engine names in this pool.
     */
    protected List<EngineName> m_engineNames = new ArrayList<EngineName>();
    
    /**
     * JAXB needs this no-arg constructor. The engine list starts empty, so getEngines returns an
     * empty list, not null, when the request has no Engine elements.
     */
    public EnginePool() {
        super();
    }

    /**
     * EnginePool constructor.
     *
     * @param name
     *            Name of pool.
     * @param scope
     *            Scope of pool.
     */
    public EnginePool(final String name, final MultiTenancyScope scope) {
        // The name and scope pass the same checks as in BaseEnginePool.
        setName(name);
        setScope(scope);
    }
    /**
     * Get the list of engine names in this pool.
     *
     * @return List of engine names in this pool.
     */
    @XmlElement(name = "Engine")
    public List<EngineName> getEngines() {
        // This returns the stored list itself, so changes made through it change the pool.
        return m_engineNames;
    }

    /**
     * Set the list of engine names in this pool.
     *
     * @param engines
     *            List of engine names in this pool.
     */
    public void setEngines(final List<EngineName> engines) {
        // The list is stored as given, without a copy. Passing null makes later iteration in the
        // assembler fail.
        this.m_engineNames = engines;
    }
}
