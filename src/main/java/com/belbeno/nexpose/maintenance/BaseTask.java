package com.belbeno.nexpose.maintenance;

import com.belbeno.util.UniqueIDGenerator;

/**
 * <p>
 * A base task object with common attributes and methods implemented for you.
 *
 */
public abstract class BaseTask implements IMaintenanceTask
{
    /**
     * Shared state for maintenance tasks. The task ID is derived from the description once, when
     * the task is constructed.
     */
    protected String m_taskID;  // the unique task ID
    protected String m_desc;    // unlocalized description for UI display
    protected String m_causeMsg;    // optional cause for diagnosis
    /**
     * Can be replaced after construction, for example when a DBConfigTask restart fails.
     */
    protected Exception m_cause;    // last execution cause and exception

    /**
     * Construct the base task with a description, reason for failure, and an exception if available.
     *
     * @param desc        The description to use in the UI, if this object represents a failed task
     * @param causeMsg    A possible reason for failure, e.g. a localized exception message
     * @param cause       An exception whose stack will be shown, if available
     */
    protected BaseTask(String desc, String causeMsg, Exception cause)
    {
        super();
        m_desc = desc;
        m_cause = cause;
        m_causeMsg = causeMsg;
        // Subclasses that add to the description before calling super, such as FileCleanupTask,
        // produce an ID based on that longer text.
        m_taskID = UniqueIDGenerator.getInstance().generateUniqueID(desc);
    }

    // from super
    @Override
    public String getTaskID()
    {
        return m_taskID;
    }

    // from super
    @Override
    public Exception getCause()
    {
        return m_cause;
    }

    // from super
    @Override
    public String getCauseText()
    {
        return m_causeMsg;
    }

    // from super
    @Override
    public String getDescription()
    {
        return m_desc;
    }
}
