/*
 * Root XML element SiloProfileCreateRequest; it inherits the single write-once SiloProfileConfig
 * element and adds no members.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "SiloProfileCreateRequest")
public class SiloProfileCreateRequest
    extends SiloProfileConfigInstanceRequest {

}
