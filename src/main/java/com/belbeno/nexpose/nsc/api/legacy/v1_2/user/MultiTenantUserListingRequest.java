package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Lists all multi-tenant users.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "MultiTenantUserListingRequest")
public class MultiTenantUserListingRequest
    extends Request
{
}
