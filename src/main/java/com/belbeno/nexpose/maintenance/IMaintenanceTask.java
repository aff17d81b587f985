package com.belbeno.nexpose.maintenance;

/**
 * <p>
 * This interface represents a maintenance task.
 *
 */
public interface IMaintenanceTask
{
    /**
     * @return      A unique ID for the task
     */
    public String getTaskID();
    
    /**
     * @return      Any cause that may have created this failed task object. May be NULL.
     */
    public Exception getCause();
    
    /**
     * @return      Any additional cause message
     */
    public String getCauseText();
    
    /**
     * @return      A description that will be localized at the UI layer
     */
    public String getDescription();
}
