package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;
import com.belbeno.util.NumberUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Summary information for a scan engine.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class EngineSummary extends EngineData {

  /**
   * Constructor for deserialization.
   */
  public EngineSummary() {}

  /**
   * Constructor.
   * 
   * @param id The unique identifier of the scan engine.
   * @param name The name of the scan engine.
   * @param address The address at which the engine can be reached.
   * @param port The port on which the engine listens for commands.
   * @param status The engine status.
   * @param scope The multi-tenancy scope of the engine.
   */
  public EngineSummary(int id, String name, String address, int port, EngineStatus status,MultiTenancyScope scope) {
    // A null status throws here, after the base constructor has already run.
    super(id, name, address, port);
    setStatus(status);
    setScope(scope);
  }

  /**
   * Gets the status of the scan engine.
   * 
   * @return The engine status.
   */
  @XmlAttribute(name = "status", required = true)
  public EngineStatus getStatus() {
    return m_status;
  }

  /**
   * Sets the status of the engine.
   * 
   * @param status The engine status.
   */
  public void setStatus(EngineStatus status) {
    // Null is rejected here, but the no-arg constructor leaves the status null even though the XML
    // attribute is required.
    if (status == null) {
      throw new IllegalArgumentException("The status cannot be null");
    } else {
      m_status = status;
    }
  }

  /**
   * Sets the identifier of the engine.
   * 
   * @param id The engine identifier. Must be a positive integer.
   */
  @Override
  public void setID(int id) {
    // Zero and negative IDs are rejected, the same rule EngineInstanceRequest applies to engine
    // IDs.
    if (!NumberUtils.isPositive(id)) {
      throw new IllegalArgumentException("The engine ID must be a positive integer");
    } else {
      m_id = id;
    }
  }

  /**
   * The status of the engine.
   */
  protected EngineStatus m_status;
}
