package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.util.TimeUtils;

import java.util.Date;

/**
 * The MaintenanceTaskStatus object holds the status information for a
 * IMaintenanceTask.
 */
public class MaintenanceTaskStatus {
    /**
     * Records one status change for a task. The timestamp is fixed at construction and has no
     * setter, while the task, code and message can be replaced later.
     */
    private IMaintenanceTask m_task = null;
    private int m_taskStatus;
    private String m_taskStatusMessage = null;
    private final long m_timeStamp;

    public MaintenanceTaskStatus(IMaintenanceTask task, int status, String statusMsg) {
        // setup status properties
        m_task = task;
        m_taskStatus = status;
        m_taskStatusMessage = statusMsg;
        m_timeStamp = System.currentTimeMillis();
    }

    /**
     * Returns the task whose status this object represents
     *
     * @return the IMaintenanceTask.
     */
    public IMaintenanceTask getTask() {
        return m_task;
    }

    /**
     * Setter Method sets the m_task to the given IMaintenanceTask.
     *
     * @param task
     *            a IMaintenanceTask.
     */
    public void setTask(IMaintenanceTask task) {
        m_task = task;
    }

    public int getTaskStatus() {
        return m_taskStatus;
    }

    public void setTaskStatus(int taskStatus) {
        m_taskStatus = taskStatus;
    }

    public String getTaskStatusMessage() {
        return m_taskStatusMessage;
    }

    public void setTaskStatusMessage(String statusMessage) {
        m_taskStatusMessage = statusMessage;
    }

    /**
     * The timestamp is formatted on each call as ISO 8601 extended text from the stored epoch
     * milliseconds.
     */
    public String getTimeStamp() {
        return TimeUtils.getISO8601ExtendedFormatter().format(new Date(m_timeStamp));
    }

    /**
     * Get the task type
     *
     * @return The task type as a string
     */
    public String getTaskType() {
        // A status with no task reports "unknown", the same unset value MaintenanceModeInfo uses.
        String tmp = "unknown";
        if (m_task != null) {
            tmp =  m_task.getType();
        }
        return tmp;
    }

    /**
     * Get the task name
     *
     * @return The task name as a string
     */
    public String getTaskName() {
        String tmp = "unknown";
        if (m_task != null) {
            tmp = m_task.getName();
        }
        return tmp;
    }
}
