package com.belbeno.nexpose.nsc.api.legacy.v2;

/**
 * A request to the 2.x API that carries an unacceptable value. It names the request parameter or
 * field at fault; {@link BaseAPIController} answers it with 400 and the message.
 */
public class APIRequestException extends RuntimeException
{
  private final ErrorCode m_errorCode;
  private final String m_parameter;

  public APIRequestException(String message, ErrorCode errorCode, String parameter)
  {
    super(message);
    m_errorCode = errorCode;
    m_parameter = parameter;
  }

  public ErrorCode getErrorCode()
  {
    return m_errorCode;
  }

  public String getParameter()
  {
    return m_parameter;
  }

  /**
   * The kinds of request errors.
   */
  public enum ErrorCode
  {
    /** A value that is not acceptable for its parameter. */
    INVALID_VALUE
  }
}
