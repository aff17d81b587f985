/*
 * Shared state and plumbing for maintenance and recovery tasks: identity, descriptive fields, a
 * string parameter map and the current status. Subclasses set the protected fields in their
 * constructors and call setCurrentStatus at each step. That method logs the message, stores it and
 * forwards a MaintenanceTaskStatus snapshot to the maintenance manager. Ordering and equality
 * depend only on priority, so tasks sort ascending by priority, and two tasks with equal priority
 * compare and test as equal.
 */
package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.util.TimeUtils;
import com.belbeno.util.UniqueIDGenerator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base Class for the Maintenance Tasks.
 *
 */ 
public abstract class BaseTask implements IMaintenanceTask, Comparable<Object> {

  /**
   * Generated once per instance from the concrete class name; no setter changes it.
   */
  protected String m_taskID;
  protected String m_desc;
  protected String m_type;
  protected String m_name;
  protected int m_priority;
  protected String m_bootmode;
  protected boolean m_isAutomatic;
  protected int m_status;
  protected String m_statusMsg;
  /**
   * Holds named string arguments such as backup options or database settings; setParams replaces
   * this map with the caller's own object instead of copying it.
   */
  protected Map<String, String> m_params;
  /**
   * Stays null until the first setCurrentStatus call unless a subclass assigns it.
   */
  protected MaintenanceManager m_maintenanceManager;

  protected BaseTask() {
    m_taskID = UniqueIDGenerator.getInstance().generateUniqueID(this.getClass().getName());
    m_params = new HashMap<String, String>();
    // Default only; subclasses override it, as DBConfigTask does with false.
    m_isAutomatic = true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#getTaskID()
   */
  public String getTaskID() {
    return m_taskID;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#getDescription()
   */
  public String getDescription() {
    return m_desc;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#getType()
   */
  public String getType() {
    return m_type;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#getName()
   */
  public String getName() {
    return m_name;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#getPriority()
   */
  public int getPriority() {
    return m_priority;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#getBootmode()
   */
  public String getBootmode() {
    return m_bootmode;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#isAutomatic()
   */
  public boolean isAutomatic() {
    return m_isAutomatic;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#getStatus()
   */
  public int getStatus() {
    return m_status;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#getStatusMsg()
   */
  public String getStatusMsg() {
    return m_statusMsg;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#getParamNames()
   */
  public Iterator<String> getParamNames() {
    return m_params.keySet().iterator();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#getParam(java.lang.String)
   */
  public String getParam(String paramName) {
    // Returns null for a name that was never set, which callers such as BackupTask treat as
    // use-the-default.
    return (String) m_params.get(paramName);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#setDescription(java.lang.String)
   */
  public void setDescription(String desc) {
    m_desc = desc;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#setType(java.lang.String)
   */
  public void setType(String type) {
    m_type = type;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#setName(java.lang.String)
   */
  public void setName(String name) {
    m_name = name;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#setPriority(int)
   */
  public void setPriority(int priority) {
    m_priority = priority;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#setBootmode(java.lang.String)
   */
  public void setBootmode(String bootmode) {
    m_bootmode = bootmode;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#setStatus(int)
   */
  public void setStatus(int status) {
    m_status = status;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#setStatusMsg(java.lang.String)
   */
  public void setStatusMsg(String statusMsg) {
    m_statusMsg = statusMsg;
  }

  /**
   * Every status change should go through here. The message is logged at info level, both fields
   * are updated, and the manager receives a new MaintenanceTaskStatus built from the updated
   * values, so the manager's view matches this task after each call.
   */
  public void setCurrentStatus(int status, String statusMsg) {
    LoggerConstants.DEFAULT_LOGGER.info(statusMsg);
    this.m_status = status;
    this.m_statusMsg = statusMsg;
    // Look up the maintenance manager lazily if it has not been set yet.
    if (m_maintenanceManager == null) {
      m_maintenanceManager = NSC.getMaintenanceManager();
    }
    m_maintenanceManager.setTaskStatus(new MaintenanceTaskStatus(this, this.m_status, this.m_statusMsg));
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#getStatusAsString()
   */
  public String getStatusAsString() {
    // Any status value that matches none of the four constants below falls back to STATUS_QUEUED.
    String statusStr = "STATUS_QUEUED";
    switch (m_status) {
    case IMaintenanceTask.STATUS_RUNNING: {
      statusStr = "STATUS_RUNNING";
      break;
    }
    case IMaintenanceTask.STATUS_SUCCESS: {
      statusStr = "STATUS_SUCCESS";
      break;
    }
    case IMaintenanceTask.STATUS_FAILED: {
      statusStr = "STATUS_FAILED";
      break;
    }
    case IMaintenanceTask.STATUS_CANCELLED: {
      statusStr = "STATUS_CANCELLED";
      break;
    }
    }
    return statusStr;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#setParam(java.lang.String,
   * java.lang.String)
   */
  public void setParam(String paramName, String paramValue) {
    m_params.put(paramName, paramValue);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask#setParams(java.util.Map)
   */
  public void setParams(Map<String, String> params) {
    // Later setParam calls write into the given map, so it must be mutable and non-null.
    m_params = params;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object obj) {
    // Equality ignores name, type and ID: a BackupTask with priority 50 equals any other task with
    // priority 50.
    if (obj == this) {
      return true;
    }
    if (obj instanceof IMaintenanceTask) {
      int priorityForThis = this.getPriority();
      int priorityForThat = ((IMaintenanceTask) obj).getPriority();
      return priorityForThis == priorityForThat;
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo(Object obj) {
    // Lower priority sorts first: 20 against 50 returns -1, so a DBConfigTask at 20 precedes a
    // BackupTask at 50. A non-task argument always gets -1.
    if (obj instanceof IMaintenanceTask) {
      int priorityForThis = this.getPriority();
      int priorityForThat = ((IMaintenanceTask) obj).getPriority();
      if (priorityForThis == priorityForThat) {
        return 0;
      }
      return  priorityForThis < priorityForThat ? -1 : 1;
    }
    return -1;
  }

  /**
   * Logs the time elapsed for this task.
   */
  protected void logElapsedTime(String msg, long start) {
    // Elapsed milliseconds are truncated to whole seconds before formatting, so 2999 ms is
    // reported as 2 seconds.
    long timeSpent = (System.currentTimeMillis() - start) / 1000;
    LoggerConstants.DEFAULT_LOGGER.info(msg + " (" + TimeUtils.hms(timeSpent) + ")");
  }

}
