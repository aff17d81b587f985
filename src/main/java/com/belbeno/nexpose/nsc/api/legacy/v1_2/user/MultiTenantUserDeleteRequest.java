package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Deletes a multi-tenant user.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "MultiTenantUserDeleteRequest")
public class MultiTenantUserDeleteRequest
    extends MultiTenantUserInstanceRequest
{
}
