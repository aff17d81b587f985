/*
 * Base for recovery tasks that holds the message and Throwable that caused the recovery, both set
 * once by the constructor.
 */
package com.belbeno.nexpose.nsc.maintenance;

public abstract class BaseRecoveryTask extends BaseTask {

  protected String m_causeMsg;
  
  protected Throwable m_cause;

  protected BaseRecoveryTask(String causeMsg, Throwable cause) {
    m_cause = cause;
    m_causeMsg = causeMsg;
  }
  
  public Throwable getCause() {
    return m_cause;
  }

  public String getCauseText() {
    return m_causeMsg;
  }

  
}
