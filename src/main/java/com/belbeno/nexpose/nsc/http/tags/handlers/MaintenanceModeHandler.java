package com.belbeno.nexpose.nsc.http.tags.handlers;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.http.tags.BaseTagHandler;
import com.belbeno.nexpose.nsc.http.tags.Tag;
import com.belbeno.nexpose.nsc.http.tags.TagException;
import com.belbeno.nexpose.nsc.maintenance.BaseRecoveryTask;
import com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask;
import com.belbeno.nexpose.nsc.maintenance.MaintenanceManager;
import com.belbeno.nexpose.nsc.maintenance.MaintenanceTaskStatus;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * This class provides the controller for the Nexpose Maintenance mode.
 * </p>
 * <p>
 * <p>
 * This mainly handles the cases:
 * <ul>
 * <li>Reporting the status of the current maintenance task.</li>
 * <li>Restarting the server.</li>
 * <li>Sending and saving logs for support.</li>
 * </ul>
 * </p>
 */
public class MaintenanceModeHandler extends BaseTagHandler implements IMaintenanceModeHandler
{

	/**
	 * The status of the task currently being performed by the maintenance mode
	 * thread that the server is in.
	 */
	private String m_status = UNKNOWN;

	/**
	 * The command that needs to be executed for Maintenance Mode.
	 */
	private String m_cmd = UNKNOWN;

	/**
	 * The attribute to specify if the command succeded or not.
	 */
	private boolean m_succeded;

	/**
	 * The error code in case there is failure in the server.
	 */
	private String m_errorCode = UNKNOWN;

	/**
	 * The global message that is displayed by the server in the NSC running in
	 * maintenance mode.
	 */
	private String m_globalMessage = "";

	/**
	 * The message to display on the server in case of error.
	 */
	private String m_message = UNKNOWN;

	/**
	 * The name of the current task the server is executing, which is defines
	 * the mode in which it is in.
	 */
	private String m_taskName = UNKNOWN;

	/**
	 * The type of the task which is currently being executed by the Maintenance
	 * Manager
	 */
	private String m_taskType = UNKNOWN;

	/**
	 * A flag to denote the task that is executing was automatic. This is
	 * set in the writeStatusResponse when the current task is retrieved.
	 */
	private String m_isAutomatic = UNKNOWN;

	/**
	 * The flag to see if the server is currently in the maintenance mode
	 */
	private String m_inMaintMode = UNKNOWN;
	/**
	 * Type of the database for Nexpose.
	 */
	private String m_dbType = UNKNOWN;
	/**
	 * Host where the Nexpose database is hosted.
	 */
	private String m_dbHost = UNKNOWN;
	/**
	 * Database name
	 */
	private String m_dbName = UNKNOWN;
	/**
	 * Port where to connect to the database server.
	 */
	private int m_dbPort = -1;

	/**
	 * The position in the list of historical MaintenanceTaskStatus that the
	 * client queried for the last time.
	 */
	private int m_lastHistoryEntryQueried = 0;

	/**
	 * Dispatches the maintenance mode command to the handler of the requested
	 * target task.
	 * 
	 * @param a_tag
	 *            the Tag Object
	 * @param a_req
	 *            the HttpServletRequest containing request data
	 * @param a_res
	 *            the HttpServletResponse for response output
	 * @throws TagException
	 *             if a custom tag execution error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public void tag_processCmd(Tag a_tag, HttpServletRequest a_req,
								HttpServletResponse a_res)
		throws TagException, IOException
	{
		// The POST check runs before the writer is obtained, so a rejected request writes no
		// result element.
		requirePostMethod(a_req);

		PrintWriter out = a_res.getWriter();

		// Go through all normal authentication checks.
		if (!isNexposeAdmin()) {
			// A non-administrator gets a result with errorCode permissionDenied and no history.
			// The command and target parameters are never read.
			m_succeded = false;
			m_errorCode = ERROR_CODE_PERMISSION_DENIED;
			this.writeStatusResponse(out, false, false);
			return;
		}
		// A null or empty cmd ends the request with unknownCmd before the target task is examined.
		String targetTask = a_req.getParameter(PARAM_TARGET_TASK);
		m_cmd = a_req.getParameter(PARAM_CMD);
		if ((m_cmd == null) || (m_cmd.length() < 1)) {
			m_succeded = false;
			m_errorCode = ERROR_CODE_UNKNOWN_CMD;
			LoggerConstants.DEFAULT_LOGGER.info("Unknown command : " + m_cmd);
			this.writeStatusResponse(out, false, false);
			return;			
		}
		IMaintenanceModeHandler targetHandler = null;
		// An explicit "unknown" target writes an error response. targetHandler stays null, so only
		// the log line below follows and no second response is written.
		if (TARGET_TASK_UNKNOWN.equals(targetTask)) {
			m_succeded = false;
			m_errorCode = ERROR_CODE_UNKNOWN_TARGET_TASK;
			LoggerConstants.DEFAULT_LOGGER.info("Unknown task : " + targetTask);
			this.writeStatusResponse(out, false, false);
		}
		else if (TARGET_TASKS_MM_HANDLER.equals(targetTask)) {
			// This handler's own processCmd reads m_cmd, so m_cmd must be assigned before this
			// dispatch.
			targetHandler = this;
		}
		else if (TARGET_TASKS_FILE_CLEANUP.equals(targetTask)) {
			// The other targets are shared singletons, so every session's requests reach the same
			// objects.
			targetHandler = FileCleanUpTaskHandler.getInstance();
		}
		else if (TARGET_TASKS_DB_CONFIG.equals(targetTask)) {
			targetHandler = DbConfigTaskHandler.getInstance();
		}
		else if (TARGET_TASKS_BACKUP_RESTORE.equals(targetTask)) {
			targetHandler = BackupRestoreTaskHandler.getInstance();
		}
		else if (TARGET_TASKS_DB_MAINTENANCE.equals(targetTask)) {
			targetHandler = DBMaintenanceTaskHandler.getInstance();
		}
		
		// A missing or unrecognised target only logs and writes no response body.
		if (targetHandler == null) {
			LoggerConstants.DEFAULT_LOGGER.info("Unknown target Maintenance task: " + targetTask);
		}
		else {
			targetHandler.processCmd(a_tag, a_req, a_res);
		}
	}

	/**
	 * Executes the maintenance mode command: task status, server restart,
	 * sending or saving logs.
	 * 
	 * @param a_tag
	 * @param a_req
	 * @param a_res
	 * @throws TagException
	 * @throws IOException
	 */
	@Override
	public void processCmd(Tag a_tag, HttpServletRequest a_req,
							HttpServletResponse a_res)
		throws TagException, IOException
	{
		PrintWriter out = a_res.getWriter();
		// The history cursor is kept per session. When the session has none yet, the field's
		// current value is used as the starting point.
		if (CMD_GET_TASK_STATUS.equals(m_cmd)) {
			String historyParm = a_req.getParameter(PARAM_INCLUDE_HISTORY);
			boolean includeHistory = ((historyParm != null) && TRUE.equals(historyParm));
			String returnFullHistoryParm = a_req
					.getParameter(PARAM_RETURN_FULL_HISTORY);
			boolean returnFullHistory = ((returnFullHistoryParm != null) && TRUE
					.equals(returnFullHistoryParm));
			Integer lastHist = (Integer) a_req.getSession().getAttribute(
					"lastHistoryEntryQueried");
			if (lastHist != null) {
				m_lastHistoryEntryQueried = lastHist;
			}
			if (NSC.getMaintenanceManager().getCurrentTask() != null) {
				m_succeded = true;
			}
			this.writeStatusResponse(out, includeHistory, returnFullHistory);
			
			// The advanced cursor is stored back so the next includeHistory request returns only
			// entries added since this one.
			a_req.getSession().setAttribute("lastHistoryEntryQueried",
					new Integer(m_lastHistoryEntryQueried));
		}
		else if (CMD_RESTART_SERVER.equals(m_cmd)) {
			String taskParam = a_req.getParameter(PARAM_CANCEL_ALL_TASKS);
			// A missing cancelAllTasks counts as true. Any value other than exactly "true" means
			// false.
			boolean cancelAll = (taskParam == null) || TRUE.equals(taskParam);
			// The flag reports whether the restart was scheduled.
			m_succeded = this.restart(cancelAll);
			this.writeStatusResponse(out, false, false);
		}
		else if (CMD_SEND_LOGS.equals(m_cmd)) {
			this.tag_sendLogs(a_tag, a_req, a_res);
		}
		else if (CMD_SAVE_LOGS.equals(m_cmd)) {
			this.tag_saveLogs(a_tag, a_req, a_res);
		}
		else {
			LoggerConstants.DEFAULT_LOGGER.error("Unknown command : " + m_cmd);
		}
	}

	/**
	 * Restarts the server.
	 * 
	 * @param a_cancelAll
	 *            To wait for current maintenance tasks to complete or not
	 * 
	 * @return true if successfully started the server and false otherwise
	 * @throws TagException
	 *             when there is a problem setting the property in NSC.
	 * @throws IOException
	 *             it impossible to write previously set restart property.
	 */
	@SuppressWarnings("boxing")
    private boolean restart(boolean a_cancelAll) throws TagException,
                                                IOException
	{
		// get the Maintenance handler to stop this task and submit restart
		// callback to run.
		boolean submitTask = true;
	    if (a_cancelAll) {
	    	submitTask = cancelAllTask();
	    }
		// Equivalent to !a_cancelAll || submitTask. When tasks were to be cancelled and cancelling
		// failed, no restart is scheduled.
		if ((a_cancelAll && submitTask) || !a_cancelAll) {
			Thread t = new Thread("Maintenance Mode Manager") {
				@Override
				public void run()
				{	
					try {
			    		// The restart waits 3 s (3 * 1000 ms) on its own thread, and this method
			    		// returns without waiting for it.
			    		sleep(3*1000);
						NSC.restartServer();
					}
					catch (Throwable th) {
			    		LoggerConstants.DEFAULT_LOGGER.error("Error elapsing time before restarting server in Maintenance Mode");
						// Any failure, including from the restart itself, is logged and rethrown.
						// It ends only this background thread, not the request.
						throw new RuntimeException(th);
					}
				}
			};
			t.start();
		}
		// When a_cancelAll is false this is always true.
		return submitTask;
	}
	
	private boolean cancelAllTask() throws TagException, IOException {
		int cnt = 0;
		MaintenanceManager mM = NSC.getMaintenanceManager();
		LoggerConstants.DEFAULT_LOGGER.info("Cancelling all tasks ");
    	// The result is whatever the maintenance manager reports for cancelling all tasks.
    	return mM.cancelAllTasks();
	}

	/**
	 * Writes the completion of job status of the task executed to the passed in
	 * writer.
	 * 
	 * @param a_out
	 *            the writer where the resonse needs to be written to
	 * @throws TagException
	 *             when the request is incorrectly formed
	 * @throws IOException
	 *             when the reqeust is incorrectly formed
	 */
	private void writeStatusResponse(Writer a_out, boolean a_includeHistory,
										boolean a_returnFullHistory)
		throws TagException, IOException
	{
		// Every value written below is instance state. A value that is not refreshed on this call
		// is written as it was left by an earlier call.
		MaintenanceManager  mM = NSC.getMaintenanceManager();
		// Boot mode 1 is the normal mode, 2 is the maintenance mode.
		switch (mM.getBootMode()) {
			case 1 :
				m_inMaintMode = FALSE;
				break;
			case 2 :
				m_inMaintMode = TRUE;
				break;
			// Boot modes other than 1 and 2 leave maintMode at its previous value, initially
			// "unknown".
			default:
				// Leave as unknown
				break;
		}
		// If DB information is unavailable, the previous values are kept and
		// we move on as this information is useful but not critical.
		DBConfig params = NSC.getConfig().getDBConfig();
		try {
			// If a getter throws partway, the fields already assigned keep their new values and
			// the rest keep their old ones.
			m_dbType = params.getDBMS();
			m_dbHost = params.getHost();
			m_dbName = params.getName();
			m_dbPort = params.getPort();
		}
		catch (Exception e) {
			LoggerConstants.DEFAULT_LOGGER.info("Error retrieving database field values. " + e.getMessage());
		}
		m_globalMessage = mM.getGlobalMessage();
		IMaintenanceTask task = mM.getCurrentTask();
		if (task != null) {
			m_isAutomatic = task.isAutomatic() ? TRUE : FALSE;
		}
		// The success flag is written as the caller left it.
		if (task != null) {
	        m_message = task.getStatusMsg();
	        m_status = task.getStatusAsString();
	        m_taskName = task.getName();
	        m_taskType = task.getType();
			if (task instanceof BaseRecoveryTask) {
				// For recovery tasks the cause text replaces the status message.
				m_message = ((BaseRecoveryTask) task).getCauseText();
			}
        }
        String succ = m_succeded ? TRUE : FALSE;
        a_out.write("<result ");
        writeAttrEscaped(a_out, "succeded", succ);
        writeAttrEscaped(a_out, "status", m_status);
        writeAttrEscaped(a_out, "taskType", m_taskType);
        writeAttrEscaped(a_out, "isAutomatic", m_isAutomatic);
        writeAttrEscaped(a_out, "taskName", m_taskName);
        writeAttrEscaped(a_out, "maintMode", m_inMaintMode);
        writeAttrEscaped(a_out, "dbType", m_dbType);
        writeAttrEscaped(a_out, "dbHost", m_dbHost);
        // The port is -1 until the database configuration has been read successfully.
        writeAttrEscaped(a_out, "dbPort", Integer.toString(m_dbPort));
        writeAttrEscaped(a_out, "dbName", m_dbName);
        writeAttrEscaped(a_out, "errorCode", m_errorCode);
        writeAttrEscaped(a_out, "message", m_message);
        writeAttrEscaped(a_out, "globalMessage", m_globalMessage);
        // Unlike the file clean-up response, this result element is not self-closing. Status
        // children may follow it, and a closing tag always ends it.
        a_out.write(">");

        // If the history is requested, we are going to go through the contents
        // of the history list now.
        if (a_includeHistory) {
        	if (a_returnFullHistory) {
        		// A full-history request restarts the cursor, so every stored entry is written
        		// again.
        		m_lastHistoryEntryQueried = 0;
        	}
			ArrayList history = mM.getStatusHistory();
			m_lastHistoryEntryQueried = m_lastHistoryEntryQueried;
			// The cursor ends one past the last entry written. For example, a cursor of 3 with 5
			// entries writes entries 3 and 4 and leaves the cursor at 5. A cursor at or beyond the
			// list size writes nothing.
			for (; m_lastHistoryEntryQueried < history.size(); m_lastHistoryEntryQueried++) {
				MaintenanceTaskStatus status = (MaintenanceTaskStatus) history
				.get(m_lastHistoryEntryQueried);
				a_out.write("<status ");
				writeAttrEscaped(a_out, "time", status.getTimeStamp());
				writeAttrEscaped(a_out, "taskType", status.getTaskType());
				writeAttrEscaped(a_out, "taskName", status.getTaskName());
				writeAttrEscaped(a_out, "taskStatusMsg", status.getTaskStatusMessage());
				a_out.write(" />");
			}
		}
		a_out.write("</result>");
    }

	/**
	 * Handles 'navbar' custom tag.
	 * 
	 * @param a_tag
	 *            the Tag Object
	 * @param a_req
	 *            the HttpServletRequest containing request data
	 * @param a_res
	 *            the HttpServletResponse for response output
	 * @throws TagException
	 *             if a custom tag execution error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws SQLException
	 *             if any error occurs accessing database
	 */
	public void tag_navbar(Tag a_tag, HttpServletRequest a_req,
							HttpServletResponse a_res)
		throws TagException, IOException, SQLException, DataStoreException
	{
		MaintenanceManager mgr = NSC.getMaintenanceManager();
		int bootMode = mgr.getBootMode();
		// The navigation bar is only written in the normal boot mode.
		if (1 == bootMode) {
			// The navigation bar is written only in normal boot mode (1). In maintenance mode
			// nothing is written.
			UserPrefHandler uphandler = new UserPrefHandler();
			uphandler.tag_navbar(a_tag, a_req, a_res);
		}
	}

	/**
	 * Handles 'sendLogs' custom tag.
	 * 
	 * @param a_tag
	 *            the Tag Object
	 * @param a_req
	 *            the HttpServletRequest containing request data
	 * @param a_res
	 *            the HttpServletResponse for response output
	 * @throws TagException
	 *             if a custom tag execution error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public void tag_sendLogs(Tag a_tag, HttpServletRequest a_req,
							HttpServletResponse a_res) throws TagException,
                                                      IOException
	{
		// A new DiagHandler is created for every request.
		DiagHandler diagHandler = new DiagHandler();
		diagHandler.tag_sendSupport(a_tag, a_req, a_res);
	}

	/**
	 * Handles 'saveLogs' custom tag.
	 * 
	 * @param a_tag
	 *            the Tag Object
	 * @param a_req
	 *            the HttpServletRequest containing request data
	 * @param a_res
	 *            the HttpServletResponse for response output
	 * @throws TagException
	 *             if a custom tag execution error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public void tag_saveLogs(Tag a_tag, HttpServletRequest a_req,
								HttpServletResponse a_res) throws TagException,
			IOException
	{
		DiagHandler diagHandler = new DiagHandler();
		diagHandler.tag_saveLogs(a_tag, a_req, a_res);
	}
	
	/**
	 * Not handled by this handler; does nothing.
	 */
	@Override
    public void processCmd(HttpServletRequest a_req, HttpServletResponse a_res)
        throws IOException, TagException {
    }
}
