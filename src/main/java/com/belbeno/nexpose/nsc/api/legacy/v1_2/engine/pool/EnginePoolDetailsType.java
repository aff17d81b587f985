package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.EngineSummary;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Extended pool info with list of engines within the pool.
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType
public class EnginePoolDetailsType extends BaseEnginePool {
    /**
     * Pool ID.
     */
    protected Integer              m_id;

    /**
     * List of Engines within the pool.
     */
    protected List<EngineSummary>  m_engineSummaries = new ArrayList<EngineSummary>();

    /**
     * JAXB uses this constructor. The ID stays null and the summaries start as an empty list.
     */
    public EnginePoolDetailsType() {
        super();
    }

    /**
     * EnginePoolDetailsType constructor.
     *
     * @param id
     *            Pool ID
     * @param name
     *            Pool name
     * @param scope
     *            Pool scope
     */
    public EnginePoolDetailsType(final Integer id, final String name, final MultiTenancyScope scope) {
        // The name is validated first, so a bad name throws before the scope is assigned.
        setId(id);
        setName(name);
        setScope(scope);
    }

    /**
     * Get pool id.
     *
     * @return Pool id.
     */
    @XmlAttribute(name = "id", required = true)
    @XmlSchemaType(name = "positiveInteger")
    public Integer getId() {
        // The ID is a nullable Integer copied unchanged from the engine pool. A null ID leaves the
        // required attribute out.
        return m_id;
    }

    /**
     * Set pool id.
     *
     * @param id
     *            Pool id.
     */
    public void setId(final Integer id) {
        this.m_id = id;
    }

    /**
     * Get list of Engines within the pool.
     * @return List of Engines within the pool.
     */
    @XmlElement(name = "EngineSummary")
    public List<EngineSummary> getEngineSummaries() {
        // The stored list is returned directly; when the pool has no engines it is the default
        // empty list.
        return m_engineSummaries;
    }

    /**
     * Set list of Engines within the pool.
     * @param engines
     *            List of Engines within the pool.
     */
    public void setEngineSummaries(final List<EngineSummary> engines) {
        // A null list is stored as given.
        this.m_engineSummaries = engines;
    }

}
