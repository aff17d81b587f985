/*
 * Contract for maintenance and recovery tasks. performTask runs the work and cancelTask asks it to
 * stop, while the getters and setters carry identity, priority, boot mode, a status code with
 * message, and string-valued parameters.
 */
package com.belbeno.nexpose.nsc.maintenance;

import java.util.Iterator;
import java.util.Map;

public interface IMaintenanceTask
{
    public static final int STATUS_QUEUED    = 1; // waiting to run
    public static final int STATUS_RUNNING   = 2; // is currently running
    public static final int STATUS_SUCCESS   = 3; // completed, successfully
    public static final int STATUS_FAILED    = 4; // completed, with errors
    /**
     * Of these codes, DBMaintenanceTask and FileCleanupTask set only 1 through 4.
     */
    public static final int STATUS_CANCELLED = 5;
    public static final int STATUS_FINISHED  = 6;

    public boolean  performTask();
    public boolean  cancelTask ();

    public String getTaskID();
    public String getDescription();
    public String getType();
    public String getName();
    public int    getPriority();
    public String getBootmode();
    public boolean isAutomatic();
    public int    getStatus();
    public String getStatusAsString();
    public String getStatusMsg();
    /**
     * Iterated by FileCleanupTask and the config exporter to visit every parameter by name.
     */
    public Iterator<String> getParamNames();
    public String getParam(String name);

    public void setDescription(String desc);
    public void setType(String type);
    public void setName(String name);
    public void setPriority(int priority);
    public void setBootmode(String mode);
    public void setStatus(int status);
    public void setStatusMsg(String msg);
    /**
     * Sets the status code and message together; the tasks use it to report each progress step.
     */
    public void setCurrentStatus(int status, String msg);
    public void setParam(String name,String value);
    public void setParams(Map<String, String> params);
}
