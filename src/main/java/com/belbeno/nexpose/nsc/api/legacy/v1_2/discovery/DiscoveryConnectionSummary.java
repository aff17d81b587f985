/*
 * One listed discovery connection: the shared connection attributes plus its connection status and
 * numeric id, filled in by the listing handler.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class DiscoveryConnectionSummary extends DiscoveryConnectionData
{
    @XmlAttribute(name = "connection-status", required = true)
    protected String m_connectionStatus;

    @XmlAttribute(name = "id", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected long m_configID;
}
