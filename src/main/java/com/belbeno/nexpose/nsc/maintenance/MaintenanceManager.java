package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.io.AccessibleByteArrayOutputStream;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.log.LoggerConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.xml.sax.SAXException;

/**
 * The MaintenanceManager manages the maintenance mode tasks.
 */
public class MaintenanceManager {
    /**
     * 1 is the normal boot mode. 2 is set when the first queued task asks for the "maintenance"
     * boot mode.
     */
    private int m_bootMode = 1;
    private MaintenanceConfig m_config;
    private File m_taskFile;
    private File m_rootDir;
    private IMaintenanceTask m_currentTask;
    private ArrayList<MaintenanceTaskStatus> m_statusHistory = new ArrayList<MaintenanceTaskStatus>();

    private Observable m_observable;

    public MaintenanceManager(File taskFile, File rootDir, Observer observer) {
        m_taskFile = taskFile;
        m_rootDir = rootDir;
        m_config = new MaintenanceConfig();
        // java.util.Observable notifies only after setChanged(), which only a subclass can call.
        m_observable = new Observable() {
            @Override
            public void notifyObservers(Object arg) {
                setChanged();
                super.notifyObservers(arg);
            }
        };
        m_observable.addObserver(observer);
    }

    /**
     * A non-empty task file is loaded and then moved aside to maintenance.bak in the same folder,
     * so the same tasks are not loaded again on the next start. A failed rename is only logged. A
     * missing, empty or directory path leaves the empty config in place.
     */
    public void initialize() throws IOException, SAXException {
        if (m_taskFile != null && m_taskFile.exists() && !m_taskFile.isDirectory() && m_taskFile.length() != 0) {
            // load the config file
            MaintenanceConfigImporter importer = new MaintenanceConfigImporter(m_rootDir);
            importer.parse(m_taskFile);
            m_config = importer.getConfig();
            // rename the config file
            File bakFile = new File(m_taskFile.getParent(), "maintenance.bak");
            if (bakFile.exists()) {
                // File.renameTo may fail on some platforms when the target exists, so an old
                // backup is removed first.
                bakFile.delete();
            }
            if (!m_taskFile.renameTo(bakFile)) {
                LoggerConstants.DEFAULT_LOGGER.info("Could not rename maintenance task file: " + m_taskFile);
            } else {
                LoggerConstants.DEFAULT_LOGGER.info("Renamed " + m_taskFile + " to " + bakFile);
            }
        }

        // Should we boot-up to maintenance mode?
        IMaintenanceTask task = getCurrentTask();
        // Only the first task decides the boot mode.
        if (task != null && task.getBootmode().equals("maintenance")) {
            m_bootMode = 2;
            m_observable.notifyObservers(m_bootMode);
        }
    }

    /**
     * Nothing is written when no tasks are queued, so an existing task file is left as is.
     * Otherwise the old file is removed, and the XML is built in memory before the new file is
     * opened.
     */
    public void saveConfig() throws IOException {
        if (m_config.getTasks().size() <= 0) {
            return;
        }

        if (!m_taskFile.exists()) {
            // create the parent directories
            m_taskFile.getParentFile().mkdirs();
        } else {
            m_taskFile.delete();
        }

        AccessibleByteArrayOutputStream out = new AccessibleByteArrayOutputStream(8 * 1024);
        BufferedFormattedWriter writer = new BufferedFormattedWriter(out);
        new MaintenanceConfigExporter().export(m_config, writer);
        FileOutputStream fos = new FileOutputStream(m_taskFile);
        fos.write(out.getBuffer(), 0, out.size());
        fos.close();
    }



    /**
    * Executes the current task if it is automatic.
    *
    * @param reactivate - ignored.
    * @return true if the task has successfully executed; false otherwise
    */
    public boolean executeCurrentTask(boolean reactivate) {
        // reactivate is not read. Every current task is marked started with status 2, but only
        // automatic tasks run. A manual task returns false and stays current.
        boolean complete = false;

        // Find the top task
        m_currentTask = getCurrentTask();
        if (m_currentTask != null) {
            m_currentTask.setCurrentStatus(2, "Maintenance Task Started");
            if (m_currentTask.isAutomatic()) {
                complete = m_currentTask.performTask();
            }
        }

        return complete;
    }

    /**
     * If there is a current task then it is active.
     *
     * @return true if it is set otherwise false.
     */
    public boolean isThereAnActiveTask() {
        return m_currentTask != null;
    }

    /** This method gets the current task status. */
    public int getCurrentTaskStatus() {
        // This throws NullPointerException when no task is current, so check isThereAnActiveTask
        // first.
        return m_currentTask.getStatus();
    }

    /**
     * Cancels a particular task.
     *
     * @param task
     *            - the task.
     * @return true if the task cancellation request was processed; false if not.
     */
    public boolean cancelTask(IMaintenanceTask task) {
        boolean complete = false;

        if (task != null) {
            complete = task.cancelTask();
        }

        m_config.taskFinished(task);

        return complete;
    }

    /**
     * Cancels all tasks
     *
     * @return true if the task cancellation request was processed; false if not.
     */
    public boolean cancelAllTasks() {
        LoggerConstants.DEFAULT_LOGGER.info("Cancelling all maintenance tasks");
        // Tasks stay in the list; each is only asked to cancel.
        Iterator<IMaintenanceTask> it = getTasks().iterator();
        while (it.hasNext()) {
            IMaintenanceTask cancelTask = (IMaintenanceTask) it.next();
            if (cancelTask != null) {
                cancelTask.cancelTask();
            }
        }
        return true;
    }

    /**
     * Gets the global message for any Maintenance Task.
     *
     * @return A global message, currently always empty.
     */
    public String getGlobalMessage() {
        return "";
    }

    /**
     * Returns the top maintenance task.
     *
     * @return the IMaintenanceTask.
     */
    public IMaintenanceTask getCurrentTask() {
        // Once executeCurrentTask has set a task, that task stays current. Otherwise this returns
        // the head of the config's list, or null when the list is empty because the exception from
        // get(0) is swallowed.
        if (m_currentTask != null) {
            return m_currentTask;
        }

        IMaintenanceTask task = null;
        try {
            task =  (IMaintenanceTask) m_config.getTasks().get(0);
        } catch (Exception e) {}

        return task;
    }

    /**
     * Gets all of the Maintenance Tasks.
     *
     * @return the maintenance task list.
     */
    public List<IMaintenanceTask> getTasks() {
        return m_config.getTasks();
    }

    /**
     * Adds the task, unless a BackupTask or RestoreTask of the same kind is already queued.
     *
     * @param task
     *            - task to add
     */
    public void addTask(IMaintenanceTask task) {
        LoggerConstants.DEFAULT_LOGGER.info("Adding maintenance task " + task.getName());
        // At most one BackupTask and one RestoreTask can be queued at a time. All other task types
        // are always added, even as duplicates.
        if (task instanceof BackupTask) {
            Iterator<IMaintenanceTask> it = getTasks().iterator();
            while (it.hasNext()) {
                IMaintenanceTask maintTask = (IMaintenanceTask) it.next();
                if (maintTask instanceof BackupTask) {
                    LoggerConstants.DEFAULT_LOGGER.warn("A BackupTask is already queued. Cannot add another");
                    return;
                }
            }
        } else if (task instanceof RestoreTask) {
            Iterator<IMaintenanceTask> it = getTasks().iterator();
            while (it.hasNext()) {
                IMaintenanceTask maintTask = (IMaintenanceTask) it.next();
                if (maintTask instanceof RestoreTask) {
                    LoggerConstants.DEFAULT_LOGGER.warn("A RestoreTask is already queued. Cannot add another");
                    return;
                }
            }
        }

        m_config.addTask(task);
    }

    public int getBootMode() {
        return m_bootMode;
    }

    public void setBootMode(int bootMode) {
        m_bootMode = bootMode;
        // Only a switch to mode 2 notifies observers.
        if (bootMode == 2) {
            m_observable.notifyObservers(m_bootMode);
        }
    }

    /**
     * Setter Method assigns the taskStatus the status as defined by the current
     * MaintenanceTaskStatus.
     *
     * @param status
     *            MaintenanceTaskStatus The current status of the maintenance task.
     */
    public void setTaskStatus(MaintenanceTaskStatus status) {
        // Entries are only appended here, never trimmed. getStatusHistory hands out this same
        // list.
        m_statusHistory.add(status);
    }

    /**
     * Gets a collection of the status' for the maintenance tasks.
     *
     * @return the status history.
     */
    public ArrayList<MaintenanceTaskStatus> getStatusHistory() {
        return m_statusHistory;
    }
}
