package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request to save an engine config.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "EngineSaveRequest")
public class EngineSaveRequest extends Request {

  /**
   * Returns the engine configuration to save.
   * 
   * @return The engine configuration to save.
   */
  @XmlElement(name = "EngineConfig", required = true)
  public EngineConfig getEngineConfig() {
    // Returns null until a configuration has been set.
    return m_engineConfig;
  }

  /**
   * Sets the engine configuration to save.
   * 
   * @param engineConfig The engine configuration to save.
   */
  public void setEngineConfig(EngineConfig engineConfig) {
    // The configuration is write-once. Null is rejected, and so is any second call, so a value
    // cannot be replaced once it has been set.
    if (engineConfig == null) {
      throw new IllegalArgumentException("An engine configuration must be specified.");
    }

    if (m_engineConfig != null) {
      throw new IllegalArgumentException(
          "An engine configuration has already been specified. Only one can be specified.");
    }

    m_engineConfig = engineConfig;
  }

  /**
   * The engine configuration to save.
   */
  protected EngineConfig m_engineConfig;
}
