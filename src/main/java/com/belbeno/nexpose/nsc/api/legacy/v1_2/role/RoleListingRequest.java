/*
 * Request with no fields of its own; the listing needs nothing beyond the sync ID inherited from
 * Request.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "RoleListingRequest")
public class RoleListingRequest extends Request
{

}
