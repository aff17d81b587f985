/*
 * Builds the Failure element that handle_xml returns for errors: a required Message, an optional
 * Exception summary and an optional error-code attribute, plus the sync ID inherited from
 * Response. The constructors chain from two to four arguments, each adding one field.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"message", "errorCode", "exception"})
@XmlRootElement(name = "Failure")
@XmlAccessorType(XmlAccessType.NONE)
public class Failure extends Response {

  protected Text m_message;

  protected ExceptionSummary m_exception;

  protected Integer m_errorCode;

  // Throws, so every Failure is built through a constructor that supplies a message.
  Failure() {
    throw new RuntimeException("The default constructor may not be invoked.");
  }

  public Failure(String syncID, Text message) {
    super(syncID);
    setMessage(message);
  }

  public Failure(String syncID, Text message, ExceptionSummary exception) {
    this(syncID, message);
    setException(exception);

  }

  public Failure(String syncID, Text message, ExceptionSummary exception, Integer errorCode) {
    this(syncID, message, exception);
    setErrorCode(errorCode);
  }

  @XmlElement(name = "Message", required = true)
  public Text getMessage() {
    return m_message;
  }

  // Null is refused, which keeps the required Message element present when the Failure is written.
  public void setMessage(Text message) {
    if (message == null) {
      throw new IllegalArgumentException("The message must not be null.");
    }

    this.m_message = message;
  }

  @XmlElement(name = "Exception")
  public ExceptionSummary getException() {
    return m_exception;
  }

  public void setException(ExceptionSummary exception) {
    m_exception = exception;
  }

  // Left null by the shorter constructors; a null value leaves the attribute out of the XML.
  @XmlAttribute(name = "error-code")
  public Integer getErrorCode() {
    return m_errorCode;
  }

  public void setErrorCode(Integer errorCode) {
    m_errorCode = errorCode;
  }
}
