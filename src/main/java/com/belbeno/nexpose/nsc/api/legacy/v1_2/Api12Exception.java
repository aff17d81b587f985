package com.belbeno.nexpose.nsc.api.legacy.v1_2;

/**
 * A failure of an XML API 1.2 request. Its message and optional error code are reported to the
 * client in the Failure response.
 */
public class Api12Exception extends Exception {

  private final Integer m_errorCode;

  public Api12Exception(String message) {
    this(message, null, null);
  }

  public Api12Exception(String message, Integer errorCode) {
    this(message, null, errorCode);
  }

  /**
   * The cause's message becomes the message reported to the client.
   */
  public Api12Exception(Throwable cause) {
    this(cause.getMessage(), cause, null);
  }

  public Api12Exception(String message, Throwable cause, Integer errorCode) {
    super(message, cause);
    m_errorCode = errorCode;
  }

  /**
   * @return the error code of the Failure response, or null for none.
   */
  public Integer getErrorCode() {
    return m_errorCode;
  }
}
