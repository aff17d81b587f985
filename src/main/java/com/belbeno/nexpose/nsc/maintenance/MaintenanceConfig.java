/*
 * Holds the pending maintenance tasks in a SortedList and moves each finished one to a separate
 * history list.
 */
package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.util.SortedList;

import java.util.ArrayList;
import java.util.List;

public class MaintenanceConfig
{
    private List<IMaintenanceTask> m_pendingTasks;
    private List<IMaintenanceTask> m_oldTasks;

    public MaintenanceConfig()
    {
        m_pendingTasks = new SortedList();
        m_oldTasks = new ArrayList<IMaintenanceTask>();
    }

    /**
     * Returns the live pending list itself, so changes made by callers affect this config.
     */
    public List<IMaintenanceTask> getTasks()
    {
        return m_pendingTasks;
    }

    public void addTask(IMaintenanceTask newTask)
    {
        m_pendingTasks.add(newTask);
    }

    public void removeTask(IMaintenanceTask task)
    {
        m_pendingTasks.remove(task);
    }

    /**
     * Moves the task from pending to history; a task that was not pending is still recorded as
     * finished.
     */
    public void taskFinished(IMaintenanceTask task)
    {
        m_pendingTasks.remove(task);
        m_oldTasks.add(task);
    }
}
