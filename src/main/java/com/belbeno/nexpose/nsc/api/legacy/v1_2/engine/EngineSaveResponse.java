package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response conveying created or updated engine configuration.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "EngineSaveResponse")
public class EngineSaveResponse extends EngineConfigResponse {

  /**
   * Constructor.
   * 
   * @param syncID Request sync identifier.
   * @param engineConfig The engine configuration.
   */
  public EngineSaveResponse(String syncID, EngineConfig engineConfig) {
    super(syncID, engineConfig);
  }

  /**
   * Default constructor, never to be used.
   */
  @SuppressWarnings("unused")
  EngineSaveResponse() {
    // Exists only for JAXB's no-arg constructor requirement. It always throws, so this type can be
    // written but not read back.
    throw new RuntimeException("The default constructor may not be invoked.");
  }
}
