/*
 * Base for all API responses; a response can only be built with a sync ID argument, which may be
 * null.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public abstract class Response extends SyncBean {

  /**
   * Throws, so subclasses must call the sync ID constructor.
   */
  Response() {
    throw new RuntimeException("The default constructor may not be invoked.");
  }

  public Response(String syncID) {
    super(syncID);
  }

}
