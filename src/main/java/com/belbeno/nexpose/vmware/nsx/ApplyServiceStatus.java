/*
 * Reports an agent's health by PUTting an agentHealthStatus XML document with the status, error ID
 * and error description to the agent's health endpoint. Both constructors require the agent ID and
 * the status. The response is not read, so the request returns null.
 */
package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.util.StringUtils;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Pushes the status of a given service to NSX.
 */
public class ApplyServiceStatus extends NSXRestAPIRequest<Void> {
  // The possible service status values
  public static enum ServiceStatus {
    UP,
    DOWN,
    SUSPENDED,
    UNKNOWN,
    WARNING;
  } // enum ServiceStatus

  // The agent ID
  @NotNull
  private String m_agentID;
  // The error code to apply
  private String m_errorCode;
  // The error description to apply
  private String m_errorDescription;
  // The service status to apply
  @NotNull
  private ServiceStatus m_status;

  /**
   * Constructor
   *
   * @param agentID The agent ID of the service
   * @param status The service status to apply
   */
  public ApplyServiceStatus(String agentID, ServiceStatus status) {
    Objects.requireNonNull(agentID, "The agentID parameter cannot be null");
    Objects.requireNonNull(status, "The status parameter cannot be null");

    m_agentID = agentID;
    m_status = status;
    // This form leaves both error fields null; the four-argument form instead turns a null error
    // value into an empty string.
    m_errorCode = null;
    m_errorDescription = null;
  }


  /**
   * Constructor
   *
   * @param agentID The agent ID of the service
   * @param status The service status to apply
   * @param errorCode The error code to apply
   * @param errorDescription The error description to apply
   */
  public ApplyServiceStatus(String agentID, ServiceStatus status,
      String errorCode, String errorDescription) {
    Objects.requireNonNull(agentID, "The agentID parameter cannot be null");
    Objects.requireNonNull(status, "The status parameter cannot be null");

    m_agentID = agentID;
    m_status = status;
    // Null error values become empty strings, so the escaped error elements are always written
    // from a non-null value.
    m_errorCode = (errorCode == null) ? "" : errorCode;
    m_errorDescription = (errorDescription == null) ? "" : errorDescription;
  }

  @Override
  public Void doRequest(NSXRestAPIClient client) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.valueOf("text/xml"));

    StringBuilder sb = new StringBuilder();
    sb.append("<agentHealthStatus><status>");
    // The enum constant's name goes in unescaped, so WARNING gives <status>WARNING</status>; the
    // constant names contain no markup characters.
    sb.append(m_status.toString());
    sb.append("</status><errorId>");
    sb.append(StringUtils.xmlEscape(m_errorCode));
    sb.append("</errorId><errorDescription>");
    sb.append(StringUtils.xmlEscape(m_errorDescription));
    sb.append("</errorDescription></agentHealthStatus>");

    HttpEntity<String> entity = new HttpEntity(sb.toString(), headers);
    String url = "{uriPrefix}/api/2.0/si/agent/{agentID}/health";
    // The agent ID fills {agentID} after the URI prefix; the body comes back as a String and is
    // discarded.
    client.getRestOperations().exchange(
        url, HttpMethod.PUT, entity, String.class, client.getURIPrefix(), m_agentID);

    return null;
  }

} // class ApplyServiceStatus
