package com.belbeno.nexpose.nsc.http.tags.handlers;

import com.belbeno.nexpose.nsc.http.tags.Tag;
import com.belbeno.nexpose.nsc.http.tags.TagException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Interface to define the Maintenance mode handlers.
 * 
 */
public interface IMaintenanceModeHandler
{
	/**
	 * The name of the parameter to get the command that needs to be executed.
	 */
	public static final String PARAM_CMD = "cmd";

	/**
	 * The parameter of the target task.
	 */
	public static final String PARAM_TARGET_TASK = "targetTask";

	/**
	 * The name of the parameter that cancels all tasks when the server is
	 * attempting a restart
	 */
	public static final String PARAM_CANCEL_ALL_TASKS = "cancelAllTasks";

	/**
	 * The parameter that includes the history entries that have not been
	 * queried before.
	 */
	public static final String PARAM_INCLUDE_HISTORY = "includeHistory";

	/**
	 * The parameter that returns the entire history of tasks executed so far.
	 */
	public static final String PARAM_RETURN_FULL_HISTORY = "returnFullHistory";

	/**
	 * The value of the command that returns the status of the task that is
	 * currently executed by the Maintenance Manager.
	 */
	public static final String CMD_GET_TASK_STATUS = "getTaskStatus";

	/**
	 * The value of the command to get the history of all tasks performed by the
	 * Maintenance Manager.
	 */
	public static final String CMD_GET_TASK_STATUS_HISTORY = "getTaskStatusHistory";

	/**
	 * The command to restart the server.
	 */
	public static final String CMD_RESTART_SERVER = "restartServer";

	/**
	 * The command to send logs to support.
	 */
	public static final String CMD_SEND_LOGS = "sendLogs";


	/**
	 * The command to save logs.
	 */
	public static final String CMD_SAVE_LOGS = "saveLogs";

	/**
	 * The command to save the database configuration information.
	 */
	public static final String CMD_SAVE_DB_CONFIG = "saveDbConfig";

	/**
	 * Boolean constant for value true
	 */
	public static final String TRUE = "true";

	/**
	 * Boolean constant for value false
	 */
	public static final String FALSE = "false";

	/**
	 * String to represent a unknown string when there is an error on the
	 * server.
	 */
	public static final String UNKNOWN = "unknown";

	/**
	 * This error code is returned when the command submitted by the client is
	 * unsupported by the server.
	 */
	public static final String ERROR_CODE_UNKNOWN_CMD = "unknownCmd";

	/**
	 * This error code is returned when the target task submitted by the client
	 * is unknown.
	 */
	public static final String ERROR_CODE_UNKNOWN_TARGET_TASK = "unknownTargetTask";

	/**
	 * This error code is returned from the server when a connection fails.
	 */
	public static final String ERROR_CODE_CONNECTION_FAILED = "connectionFailed";

	/**
	 * This error code is returned from the server when the user is not NEXPOSE
	 * administrator.
	 */
	public static final String ERROR_CODE_PERMISSION_DENIED = "permissionDenied";

	/**
	 * The Maintenance Mode handlers
	 */
	public static final String TARGET_TASKS_MM_HANDLER = "maintModeHandler";

	/**
	 * The process handler to perform the Database migration tasks that are
	 * parts of the upgrades.
	 */
	public static final String TARGET_TASKS_DB_MIGRATION = "dbMigration";

	/**
	 * The Db configuration handler to modify the Db parameters.
	 */
	public static final String TARGET_TASKS_DB_CONFIG = "dbConfig";

	/**
	 * The value of the target task that handles the file clean up.
	 */
	public static final String TARGET_TASKS_FILE_CLEANUP = "fileCleanUp";
	/**
	 * The value of the command that uploads or downloads a version of the files
	 * that are important for Nexpose to run as a zip file.
	 */
	public static final String TARGET_TASKS_BACKUP_RESTORE = "backupRestore";

	/**
	 * Represent a DB Maintenance Handler
	 */
	public static final String TARGET_TASKS_DB_MAINTENANCE = "dbMaintenance";


	/**
	 * The value of the target task, if it is unknown.
	 */
	public static final String TARGET_TASK_UNKNOWN = "unknown";

	/**
	 * Handles the commands that are processed within the tag.
	 * 
	 * @param a_tag
	 *            the tag that is currently processing the request
	 * @param a_req
	 *            the request object to process
	 * @param a_res
	 *            the resposne to which the data needs to be written to once the
	 *            processing has been completed.
	 * @throws TagException
	 *             when the request is incorrectly formed
	 * @throws IOException
	 *             when the reqeust is incorrectly formed
	 */
	public void processCmd(Tag a_tag, HttpServletRequest a_req,
			HttpServletResponse a_res) throws TagException, IOException;

	/**
	 * Handles the request to the Maintenance Mode via the APIServlet.
	 * 
	 * @param a_req
	 *            the request object to process
	 * @param a_res
	 *            the resposne to which the data needs to be written to once the
	 *            processing has been completed.
	 * @throws IOException
	 *             when the request is incorrectly formed
	 */
	public void processCmd(HttpServletRequest a_req, HttpServletResponse a_res)
			throws IOException, TagException;
}
