/*
 * JAXB binding for an Engines document listing built-in engines. Each Engine element carries name
 * and port attributes and Address and Certificate child elements; the getters expose the parsed
 * values.
 */
package com.belbeno.nexpose.nsc;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * XML resource for an array of the built-in engines.
 */
@XmlType
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlRootElement(name="Engines")
public class BuiltinEngines
    {
    // Constructor
    public BuiltinEngines()
        {
        }
    
    /**
     * An array of engines
     */
    @XmlElement(name="Engine", required=true)
    private List<BuiltinEngine> m_engines;
    /**
     * Null on an instance built by the constructor until JAXB fills it during unmarshalling.
     */
    public List<BuiltinEngine> getEngines() { return m_engines; }
    
    // XML resource for a single engine
    @XmlType
    @XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
    public static final class BuiltinEngine
        {

        /**
         * A public no-argument constructor lets JAXB instantiate each Engine element.
         */
        public BuiltinEngine()
            {
            }
        
        /**
         * Annotated private fields are bound by JAXB even though the access type is PUBLIC_MEMBER.
         */
        @XmlAttribute(name="name", required=true)
        private String m_engineName;
        public String getEngineName() { return m_engineName; }
        
        @XmlElement(name="Address", required=true)
        private String m_engineAddress;
        public String getEngineAddress() { return m_engineAddress; }

        @XmlElement(name="Certificate", required=true)
        private String m_certificate;
        public String getCertificate() { return m_certificate; }

        /**
         * A primitive int, so the port reads 0 when it has not been set.
         */
        @XmlAttribute(name="port", required=true)
        private int m_port;
        public int getPort() { return m_port; }
        }
    }
