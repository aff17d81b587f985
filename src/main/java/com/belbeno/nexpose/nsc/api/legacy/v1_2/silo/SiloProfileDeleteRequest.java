/*
 * Root XML element SiloProfileDeleteRequest, reusing the inherited ID and name attributes; the
 * delete handler reads only the ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "SiloProfileDeleteRequest")
public class SiloProfileDeleteRequest
	extends SiloProfileInstanceRequest {

}
