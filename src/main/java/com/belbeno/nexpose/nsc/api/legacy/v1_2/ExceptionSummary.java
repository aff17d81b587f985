/*
 * Carries an error message and an empty stack trace, written as the Exception element inside a
 * Failure.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class ExceptionSummary {

  protected Text m_message;

  protected Text m_stacktrace;

  /**
   * Throws, so a summary can only be built with a message.
   */
  ExceptionSummary() {
    throw new RuntimeException("The default constructor may not be invoked.");
  }

  public ExceptionSummary(String msg) {
    setMessage(new Text(msg));
    setStacktrace(new Text(""));
  }

  /**
   * A null exception message becomes an empty Message, since Text turns null into an empty string.
   */
  public ExceptionSummary(Throwable t) {
    setMessage(new Text(t.getMessage()));
    // The stack trace is not included in the response.
    setStacktrace(new Text(""));
  }

  @XmlElement(name = "Message")
  public Text getMessage() {
    return m_message;
  }

  public void setMessage(Text message) {
    m_message = message;
  }

  @XmlElement(name = "Stacktrace", required = true)
  public Text getStacktrace() {
    return m_stacktrace;
  }

  /**
   * Null is refused because Stacktrace is a required element; the constructors pass an empty Text.
   */
  public void setStacktrace(Text stacktrace) {
    if (stacktrace == null) {
      throw new IllegalArgumentException("The stacktrace must be specified");
    }

    m_stacktrace = stacktrace;
  }

}
