/*
 * JAXB root element answering a role update; it carries only the sync ID passed to its
 * constructor.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "RoleUpdateResponse")
public class RoleUpdateResponse extends Response {

    /**
     * Always throws, so the sync-ID constructor is the only way to get an instance, whether the
     * caller is code or a framework.
     */
    public RoleUpdateResponse() {
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    public RoleUpdateResponse(String syncId) {
        super(syncId);
    }
}
