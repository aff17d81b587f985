/*
 * Describes a discovery connection as the XML attributes shared by the create, update and summary
 * types. Because access type is NONE, only the annotated fields are bound. Enum-typed fields such
 * as DiscoveryType and DiscoveryProtocol are read and written as attribute values. The create
 * handler copies these fields into a DiscoveryConfigBuilder, while the listing handler fills only
 * some of them from saved configurations.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import com.belbeno.nex.domain.discovery.DiscoveryCollectionMethod;
import com.belbeno.nex.domain.discovery.DiscoverySource;
import com.belbeno.nex.nsc.site.discovery.DiscoveryProtocol;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class DiscoveryConnectionData {

    @XmlAttribute(name = "name", required = true)
    protected String m_name;

    /**
     * Although marked required, the create handler treats null as VSPHERE.
     */
    @XmlAttribute(name = "type", required = true)
    protected DiscoveryType m_type;

    /**
     * On create, this one value is also used as the path and the region.
     */
    @XmlAttribute(name = "address", required = false)
    protected String m_address;

    /**
     * Boxed, so an absent port stays null instead of becoming 0.
     */
    @XmlAttribute(name = "port", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected Integer m_port;

    @XmlAttribute(name = "protocol", required = true)
    protected DiscoveryProtocol m_protocol;

    @XmlAttribute(name = "user-name", required = false)
    protected String m_userName;

    /**
     * On create it is ignored for type ACTIVESYNC_OFFICE365, which uses a fixed host name.
     */
    @XmlAttribute(name = "exchange-hostname", required = false)
    protected String m_exchangeHostname;

    @XmlAttribute(name = "exchange-username", required = false)
    protected String m_exchangeUsername;

    @XmlAttribute(name = "exchange-password", required = false)
    protected String m_exchangePassword;

    @XmlAttribute(name = "collectionmethod", required = false)
    protected DiscoveryCollectionMethod m_discoveryCollectionMethod;

    @XmlAttribute(name = "eventsource", required = false)
    protected DiscoverySource m_discoverySource;

    /**
     * Null means no engine. On create a value becomes a silo-scoped EngineID, and listings fill it
     * from the configuration's engine id.
     */
    @XmlAttribute(name = "engine-id", required = false)
    @XmlSchemaType(name = "positiveInteger")
    protected Integer m_engineID;
}
