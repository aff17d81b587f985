/*
 * Base for every API request except login: adds the required session-id attribute and checks its
 * format when it is set.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2;

import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public abstract class Request extends SyncBean {

  /**
   * Matches a whole string of 32 to 40 hexadecimal digits; 32 digits pass, while 41 digits or any
   * non-hex character fail.
   */
  private static final String SESSION_ID_PATTERN = "(\\p{XDigit}){32,40}";
  private static final Pattern ms_sessionIDPattern = Pattern.compile(SESSION_ID_PATTERN);

  private String m_sessionId;

  @XmlAttribute(name = "session-id", required = true)
  public String getSessionID() {
    return m_sessionId;
  }

  /**
   * Null or empty is rejected before the pattern check, each with its own message.
   */
  public void setSessionID(String sessionId) {
    if (sessionId == null || sessionId.isEmpty()) {
      throw new IllegalArgumentException("Session identifier must be specified.");
    }
    if (!ms_sessionIDPattern.matcher(sessionId).matches()) {
      throw new IllegalArgumentException("Session identifier is not valid. The expected format is 40 hexadecimal characters.");
    }
    m_sessionId = sessionId;
  }

}
