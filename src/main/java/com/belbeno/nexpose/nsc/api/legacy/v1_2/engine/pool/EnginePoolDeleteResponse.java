/*
 * XML root element acknowledging a delete; it carries only the sync ID inherited from Response.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType
@XmlRootElement(name = "EnginePoolDeleteResponse")
public class EnginePoolDeleteResponse extends Response {

    /**
     * Package-private and always throwing, which leaves the sync-ID constructor as the way to
     * build one.
     */
    EnginePoolDeleteResponse() {
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    public EnginePoolDeleteResponse(final String syncID) {
        super(syncID);
    }

}
