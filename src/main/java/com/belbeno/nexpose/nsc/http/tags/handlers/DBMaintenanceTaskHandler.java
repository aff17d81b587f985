/*
 * A single shared instance handles UI requests whose "cmd" parameter either queues a database
 * maintenance task with the maintenance manager or cancels the DB maintenance task that is
 * currently running. Afterwards it writes one self-closing result element carrying succeded,
 * errorCode and message attributes. Both processCmd overloads are synchronized on the instance and
 * store their outcome in fields, and writeResponse then reads those fields. Those fields keep
 * their values from one request to the next until a later request overwrites them.
 */
package com.belbeno.nexpose.nsc.http.tags.handlers;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.http.tags.BaseTagHandler;
import com.belbeno.nexpose.nsc.http.tags.Tag;
import com.belbeno.nexpose.nsc.http.tags.TagException;
import com.belbeno.nexpose.nsc.maintenance.DBMaintenanceTask;
import com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask;
import com.belbeno.nexpose.nsc.maintenance.MaintenanceManager;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the DB maintenance commands (start / cancel) sent from the UI.
 */
public class DBMaintenanceTaskHandler extends BaseTagHandler implements IMaintenanceModeHandler {
	/** Command to start db maintenance. */
	public static final String CMD_START_MAINTENANCE = "startMaintenance";

	/**
	 * Value of the "cmd" parameter that cancels the DB maintenance task currently held by the
	 * maintenance manager.
	 */
	public static final String CMD_CANCEL_MAINTENANCE = "cancelMaintenance";

	/**
	 * Created lazily by getInstance under the class lock, then reused for every request.
	 */
	private static DBMaintenanceTaskHandler ms_dbMaintenanceTaskHandler;

	/**
	 * Result of the last command handled. It is not reset per request, so a cmd matching neither
	 * constant reports the previous outcome.
	 */
	private boolean m_succeded;
	/**
	 * Set only in the constructor, so every response reports "unknown" here.
	 */
	private String m_errorCode;
	/**
	 * Text for the message attribute, set on failures and exceptions. Otherwise it keeps an
	 * earlier request's text or the initial "unknown".
	 */
	private String m_message;

	/**
	 * Protect class from being instantiated from outside.
	 */
	private DBMaintenanceTaskHandler() {
		// Both text fields start as "unknown", so the first response has values even before any
		// failure sets them.
		m_errorCode = "unknown";
		m_message = "unknown";
	}

	/**
	 * Synchronized on the class so that concurrent first calls still create only one instance.
	 */
	public static synchronized DBMaintenanceTaskHandler getInstance() {
		if (ms_dbMaintenanceTaskHandler == null) {
			ms_dbMaintenanceTaskHandler = new DBMaintenanceTaskHandler();
		}
		return ms_dbMaintenanceTaskHandler;
	}

	/**
	 * This will process the commands sent from the UI.
	 * 
	 */
	@Override
	public synchronized void processCmd(Tag tag, HttpServletRequest request, HttpServletResponse response) throws TagException, IOException {
		String cmd = request.getParameter("cmd");
		try {
			if (CMD_START_MAINTENANCE.equals(cmd)) {
				m_succeded = doMaintenance(request);
			} else if (CMD_CANCEL_MAINTENANCE.equals(cmd)) {
				m_succeded = cancelMaintenance();
			}
		} catch (Throwable t) {
			// Catching every Throwable, including errors, lets the UI still receive a result
			// element. A throwable without a message falls back to its toString text.
			LoggerConstants.DEFAULT_LOGGER.error("Unexpected error processing command (" + cmd + ").", t);
			m_succeded = false;
			m_message = t.getMessage();
			if (m_message == null) {
				m_message = t.toString();
			}
		}

		// The result is written on every path, whether the command succeeded, failed or was not
		// recognised.
		writeResponse(response.getWriter());
	}

	/**
	 * This will process the commands sent from the UI.
	 * 
	 */
	@Override
	public synchronized void processCmd(HttpServletRequest request, HttpServletResponse response) throws IOException, TagException {
		// Same dispatch as the Tag overload, except that a missing or unrecognised command is also
		// logged.
		String cmd = request.getParameter("cmd");
		try {
			if (CMD_START_MAINTENANCE.equals(cmd)) {
				m_succeded = doMaintenance(request);
			} else if (CMD_CANCEL_MAINTENANCE.equals(cmd)) {
				m_succeded = cancelMaintenance();
			} else {
				LoggerConstants.DEFAULT_LOGGER.error("Unknown command " + cmd);
			}
		} catch (Throwable t) {
			LoggerConstants.DEFAULT_LOGGER.error("Unexpected error processing command (" + cmd + ").", t);
			m_succeded = false;
			m_message = t.getMessage();
			if (m_message == null) {
				m_message = t.toString();
			}
		}

		writeResponse(response.getWriter());
	}

	/**
	 * Builds a task for the product root directory and queues it, returning true once the manager
	 * accepts it. An IllegalArgumentException from addTask yields false and keeps its message,
	 * while other exceptions reach processCmd's catch.
	 */
	private boolean doMaintenance(HttpServletRequest request) throws IOException {
		LoggerConstants.DEFAULT_LOGGER.debug("Preparing to add DB maintenance task");
		boolean retVal = false;
		DBMaintenanceTask task = new DBMaintenanceTask(NSC.getRootDir());

		// Each option is set only when its parameter is exactly "1". For example,
		// cleanup=1&reindex=true enables cleanup alone.
		if ("1".equals(request.getParameter("cleanup"))) {
			task.setParam("cleanup", "1");
		}
		if ("1".equals(request.getParameter("compress"))) {
			task.setParam("compress", "1");
		}
		if ("1".equals(request.getParameter("reindex"))) {
			task.setParam("reindex", "1");
		}
		MaintenanceManager maintenanceManager = NSC.getMaintenanceManager();
		try {
			maintenanceManager.addTask(task);
			retVal = true;
			LoggerConstants.DEFAULT_LOGGER.debug("DB maintenance task added to maintenance manager successfully");
		} catch (IllegalArgumentException e) {
			LoggerConstants.DEFAULT_LOGGER.error("Error occured while adding db maintenance task : " + e.getMessage());
			m_message = e.getMessage();
		}
		return retVal;

	}
    
	/**
	 * Returns false without touching m_message when there is no current task or it is not a
	 * DBMaintenanceTask, because instanceof is false for null.
	 */
	private boolean cancelMaintenance() throws TagException, IOException {
		int percentComplete = 0;
		MaintenanceManager maintenanceManager = NSC.getMaintenanceManager();
		IMaintenanceTask currentTask = maintenanceManager.getCurrentTask();
		if (!(currentTask instanceof DBMaintenanceTask)) {
			return false;
		}
		LoggerConstants.DEFAULT_LOGGER.info("Cancelling current task: " + currentTask.getName());
		boolean retVal = maintenanceManager.cancelTask(currentTask);
		
		if(!retVal) {
			// When the manager refuses to cancel, the task's own status text becomes the reported
			// message.
			m_message = currentTask.getStatusMsg();
		} else {
			LoggerConstants.DEFAULT_LOGGER.debug("Task " + currentTask.getName() + " cancelled successfully");
		}
		return retVal;
	}
	

	/**
	 * Both attribute values and the message go through the base class's writeAttrEscaped. Only the
	 * opening "<result " and the closing " />" are written raw.
	 */
	private void writeResponse(Writer w) throws TagException, IOException {
		String succeded = m_succeded ? "true" : "false";
		w.write("<result ");
		writeAttrEscaped(w, "succeded", succeded);
		writeAttrEscaped(w, "errorCode", m_errorCode);
		writeAttrEscaped(w, "message", m_message);
		w.write(" />");
	}

}
