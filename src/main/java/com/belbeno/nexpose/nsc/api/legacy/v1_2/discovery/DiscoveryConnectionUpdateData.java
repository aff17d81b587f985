/*
 * Connection settings for an update, adding to the shared attributes the id of the configuration
 * to change and an optional password.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class DiscoveryConnectionUpdateData extends DiscoveryConnectionData
{
    @XmlAttribute(name = "id", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected long m_configID;

    @XmlAttribute(name = "password", required = false)
    protected String m_password;
}
