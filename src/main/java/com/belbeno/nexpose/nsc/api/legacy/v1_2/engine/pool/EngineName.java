/*
 * Holds a single engine name, bound as the XML attribute "name" of each Engine element listed in a
 * pool.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType
public class EngineName {

    protected String m_name;

    public EngineName() {
        // noop
    }

    public EngineName(final String name) {
        setName(name);
    }

    @XmlAttribute(name = "name", required = true)
    public String getName() {
        return m_name;
    }

    /**
     * Null or empty names throw IllegalArgumentException, so a set name is never blank; the
     * no-argument constructor leaves it null until this runs.
     */
    public void setName(final String name) {
        if (null == name || name.isEmpty()) {
            throw new IllegalArgumentException("The engine name must be specified");
        }
        this.m_name = name;
    }
}
