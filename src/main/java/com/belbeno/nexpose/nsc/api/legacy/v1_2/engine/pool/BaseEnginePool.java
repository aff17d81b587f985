package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Base Engine Pool object to reference en existing Engine Pool.
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType
public class BaseEnginePool {
    /**
     * Name of pool.
     */
    protected String             m_name;

    /**
     * Scope of pool.
     */
    protected MultiTenancyScope  m_scope;

    /**
     * JAXB builds the pool through this constructor, so name and scope start as null and getScope
     * throws until a scope has been set.
     */
    public BaseEnginePool() {
        // noop
    }

    /**
     * BaseEnginePool constructor.
     *
     * @param name
     *            Name of pool.
     * @param scope
     *            Scope of pool.
     */
    public BaseEnginePool(final String name, final MultiTenancyScope scope) {
        // The name goes through setName, so a null or empty name fails construction before any
        // scope is stored.
        setName(name);
        setScope(scope);
    }

    /**
     * Get name of pool.
     *
     * @return Pool name.
     */
    @XmlAttribute(name = "name", required = true)
    public String getName() {
        return m_name;
    }

    /**
     * Set name of pool.  Must be non-null and non-empty.
     *
     * @param name
     *            Pool name.
     */
    public void setName(final String name) {
        // Because the getter carries the binding, JAXB calls this setter while unmarshalling, and
        // an empty name attribute is rejected there.
        if (null == name || name.isEmpty()) {
            throw new IllegalArgumentException("The engine pool name must be specified");
        }
        this.m_name = name;
    }

    /**
     * Get pool scope.
     *
     * @return Pool scope.
     */
    @XmlAttribute(name = "scope", required = true)
    public MultiTenancyScope getScope() {
        // An unset scope fails every read, including marshalling and the scope conversions in the
        // handlers, with IllegalArgumentException rather than returning null.
        if (null == m_scope) {
            throw new IllegalArgumentException("The engine pool scope must be specified");
        }

        return m_scope;
    }

    /**
     * Set pool scope.
     *
     * @param scope
     *            Pool scope.
     */
    public void setScope(final MultiTenancyScope scope) {
        this.m_scope = scope;
    }
}
