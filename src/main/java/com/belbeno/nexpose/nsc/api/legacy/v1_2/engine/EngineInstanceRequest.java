package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;
import com.belbeno.util.NumberUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Base request for actions that require specifying the scan engine to act on.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public abstract class EngineInstanceRequest extends Request {

  /**
   * Gets the ID of the scan engine to perform the action on.
   *
   * @return The engine ID.
   */
  @XmlAttribute(name = "engine-id", required = true)
  @XmlSchemaType(name = "positiveInteger")
  public int getEngineID() {
    return m_engineID;
  }

  /**
   * Sets they ID of the scan engine to perform the action on.
   *
   * @param engineID The engine ID.
   */
  public void setEngineID(int engineID) {
    // Zero and negatives are rejected, matching the positiveInteger schema type. Until this runs
    // the field holds 0, so a request built by a no-arg constructor carries an invalid ID.
    if (!NumberUtils.isPositive(engineID)) {
      throw new IllegalArgumentException("The engine identifier must be a positive integer");
    }

    m_engineID = engineID;
  }

  /**
   * The scan engine identifier.
   */
  protected int m_engineID;
}
