/*
 * Root XML element SiloProfileConfigRequest; it adds nothing to the inherited ID and name
 * attributes, which the config handler reads.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "SiloProfileConfigRequest")
public class SiloProfileConfigRequest
    extends SiloProfileInstanceRequest {

}
