package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A scan engine deletion response object. This serves as a declaration that the specified scan
 * engine has been deleted, with no entity object defined for it since there's no corresponding
 * object to be deleted as a result of the request.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "EngineDeleteResponse")
public class EngineDeleteResponse extends Response {

  /**
   * This constructor should never be invoked.
   */
  @SuppressWarnings("unused")
  EngineDeleteResponse() {
    // Exists only to give JAXB a no-arg constructor. It always throws, so JAXB can write this type
    // but never create one. The superclass call must come before the throw.
    super(null);
    throw new RuntimeException("The default constructor may not be invoked.");
  }

  /**
   * Creates a new scan engine deletion response.
   *
   * @param syncId the request sync identifier this corresponds to.
   */
  public EngineDeleteResponse(String syncId) {
    super(syncId);
  }
}
