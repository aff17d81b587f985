/*
 * Marks the root LogoutRequest element; it declares nothing of its own, so all it carries comes
 * from the Request base.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.session;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "LogoutRequest")
public class LogoutRequest extends Request
{
}
