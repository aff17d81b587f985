/*
 * Builds a MaintenanceConfig from a maintenance task XML document. start_task checks a task
 * element's attributes, creates one of five task classes bound to the root directory, and keeps it
 * in m_currentTask. start_param remembers a parameter name, and data_param stores its text on that
 * kept task. endElement for a "task" element then appends the task to the config and clears the
 * slot, so parameters attach to whichever task was started last. reset discards the config and the
 * task built so far.
 */
package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.xml.SAXReflectImporter;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MaintenanceConfigImporter extends SAXReflectImporter {

    /**
     * Replaced by reset, so a reference taken earlier from getConfig keeps the older tasks.
     */
    private MaintenanceConfig m_config = new MaintenanceConfig();
    private IMaintenanceTask m_currentTask;
    /**
     * Name from the most recent param element; data_param pairs it with the value text it
     * receives.
     */
    private String m_param;
    private File m_rootDir;

    public MaintenanceConfigImporter(File rootDir) {
        m_rootDir = rootDir;
    }

    @Override
    public void reset() {
        super.reset();
        m_config = new MaintenanceConfig();
        m_currentTask = null;
    }

    public MaintenanceConfig getConfig() {
        return m_config;
    }

    public final void start_task(Attributes attrs) throws SAXException {
        IMaintenanceTask task = null;
        String taskName = attrs.getValue("name");
        // Name, type and bootmode are required, and an empty string counts as missing; each
        // failure is a SAXParseException that carries the position from m_locator.
        if (taskName == null || taskName.length() == 0) {
            throw new SAXParseException("Task must have a name", m_locator);
        }

        // Matching is exact and case-sensitive, so "backup" is rejected as an unknown task.
        if ("Backup".equals(taskName)) {
            task = new BackupTask(m_rootDir);
        } else if ("Restore".equals(taskName)) {
            task = new RestoreTask(m_rootDir);
        } else if ("DBMaintenance".equals(taskName)) {
            task = new DBMaintenanceTask(m_rootDir);
        } else if ("PostgresMigration".equals(taskName)) {
            task = new PostgresMigrationTask(m_rootDir);
        } else if ("PostgresMinorVersionUpgrade".equals(taskName)) {
            task = new PostgresMinorVersionUpgradeTask(m_rootDir);
        } else {
            throw new SAXParseException("Unknown maintenance task : " + taskName, m_locator);
        }

        String type = attrs.getValue("type");
        if (type == null || type.length() == 0) {
            throw new SAXParseException("Maintenance task " + taskName + "doesn't have 'type' attribute.", m_locator);
        }

        task.setType(type);

        String bootmode = attrs.getValue("bootmode");
        if (bootmode == null || bootmode.length() == 0) {
            throw new SAXParseException("Missing bootmode for task '" + taskName + "'", m_locator);
        }

        task.setBootmode(bootmode);

        // Priority and status are optional; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException instead of a SAXParseException.
        String priority = attrs.getValue("priority");
        if (priority != null && priority.length() != 0) {
            task.setPriority(Integer.parseInt(priority));
        }

        String status = attrs.getValue("status");
        if (status != null && status.length() != 0) {
            task.setStatus(Integer.parseInt(status));
        }

        m_currentTask = task;
    }

    public final void start_param(Attributes attrs) throws SAXException {
        String name = attrs.getValue("name");
        if (name == null || name.length() == 0) {
            throw new SAXParseException("Param name must be specified.", m_locator);
        }

        m_param = name;
    }

    public final void data_param(String arg) throws SAXException {
        if (arg == null || arg.length() == 0) {
            throw new SAXParseException("Missing value for param : " + m_param, m_locator);
        }

        m_currentTask.setParam(m_param, arg);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // The task is added only when its element closes, after all of its params have been set on
        // it.
        if (qName.equals("task")) {
            m_config.addTask(m_currentTask);
            m_currentTask = null;
        }
    }
}
