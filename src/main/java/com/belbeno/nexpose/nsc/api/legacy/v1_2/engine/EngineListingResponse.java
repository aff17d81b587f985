package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response conveying the list of configured scan engines.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "EngineListingResponse")
public class EngineListingResponse extends Response {

  /**
   * This constructor never gets invoked.
   */
  @SuppressWarnings("unused")
  EngineListingResponse() {
    // Present only to give JAXB a no-arg constructor. It always throws, so responses of this type
    // can be written but not read back.
    super(null);
    throw new RuntimeException("The default constructor may not be invoked.");
  }

  /**
   * Constructor.
   *
   * @param syncID The request sync identifier.
   * @param engineSummaries The engine summaries.
   */
  public EngineListingResponse(String syncID, List<EngineSummary> engineSummaries) {
    super(syncID);
    setEngineSummaries(engineSummaries);
  }

  /**
   * Returns the engine summaries.
   *
   * @return The engine summaries.
   */
  @XmlElement(name = "EngineSummary")
  public List<EngineSummary> getEngineSummaries() {
    return m_engineSummaries;
  }

  /**
   * Sets the engine summaries.
   *
   * @param engineSummaries The engine summaries.
   */
  public void setEngineSummaries(List<EngineSummary> engineSummaries) {
    // The list is kept by reference and is not copied. It may be null, in which case no
    // EngineSummary elements are written.
    m_engineSummaries = engineSummaries;
  }

  /**
   * The engine summaries.
   */
  public List<EngineSummary> m_engineSummaries;
}
