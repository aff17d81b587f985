/*
 * Connection settings sent when creating a discovery connection: the shared attributes plus an
 * optional password, which the create handler pairs with the user name as credentials.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class DiscoveryConnectionCreateData extends DiscoveryConnectionData {

    @XmlAttribute(name = "password", required = false)
    protected String m_password;

}
