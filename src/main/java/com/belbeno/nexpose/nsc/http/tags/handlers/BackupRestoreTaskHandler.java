package com.belbeno.nexpose.nsc.http.tags.handlers;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.http.tags.BaseTagHandler;
import com.belbeno.nexpose.nsc.http.tags.Tag;
import com.belbeno.nexpose.nsc.http.tags.TagException;
import com.belbeno.nexpose.nsc.maintenance.BackupTask;
import com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask;
import com.belbeno.nexpose.nsc.maintenance.MaintenanceManager;
import com.belbeno.nexpose.nsc.maintenance.RestoreTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This handler offers functions to perform various operations on backups and
 * restores of the NSC and its associated data.
 */
public class BackupRestoreTaskHandler extends BaseTagHandler implements IMaintenanceModeHandler
{

	/** Creates a backup */
	public static final String CMD_BACKUP = "backup";

	/** Cancels the currently running backup */
	public static final String CMD_CANCEL_BACKUP = "cancelBackup";

	/** Deletes a backup */
	public static final String CMD_DELETE_BACKUP = "deleteBackup";

	/** Uploads a backup to be used for a restore */
	public static final String CMD_UPLOAD_BACKUP = "uploadBackup";

	/** Restores from a backup */
	public static final String CMD_RESTORE = "restore";

	/** Cancels the currently running restore */
	public static final String CMD_CANCEL_RESTORE = "cancelRestore";

	/** The singleton access object for this type */
	private static BackupRestoreTaskHandler ms_backupRestoreTaskHandler;

	/** Boolean variable which shows the operation was a success or failure */
	private boolean m_succeded;

	/** Error code, always reported as unknown */
	private final String m_errorCode = "unknown";

	/** Message result that the query responded with */
	private String m_message = "unknown";

	/**
	 * Gets the singleton access object to this handler
	 * @return The singleton instance
	 */
	public static synchronized BackupRestoreTaskHandler getInstance()
	{
		if (ms_backupRestoreTaskHandler == null) {
			ms_backupRestoreTaskHandler = new BackupRestoreTaskHandler();
		}

		return ms_backupRestoreTaskHandler;
	}

	/**
	 * Processes a request for doing backup/restore.
	 * @param request The HttpServlet request object
	 * @param response The HttpServlet response object
	 * @param out A writer for streaming text to the response
	 * @param uploadedFile The uploaded file
	 * @throws IOException If an unrecoverable error occurs.
	 * @throws TagException If an unrecoverable error occurs.
	 */
	public synchronized void processCmd(HttpServletRequest request, HttpServletResponse response, BufferedFormattedWriter out, File uploadedFile) throws IOException, TagException
	{
		// The handler is a singleton, so m_succeded and m_message are shared across requests. The
		// synchronized methods keep one command's result from being overwritten before it is
		// written out.
		String cmd = request.getParameter("cmd");

		try {
			if (CMD_BACKUP.equals(cmd)) {
				String backupName = request.getParameter("backup_desc");
				String platformIndependentStr = request.getParameter("platform_independent");
				
				m_succeded = backup(backupName, platformIndependentStr);
			}
			else if (CMD_CANCEL_BACKUP.equals(cmd)) {				
				m_succeded = cancelBackup();
			}
			else if (CMD_DELETE_BACKUP.equals(cmd)) {
				String backupId = request.getParameter("backupid");
				m_succeded = deleteBackup(backupId);
			}
			else if (CMD_UPLOAD_BACKUP.equals(cmd)) {
				if (uploadedFile == null) {
					throw new FileNotFoundException("No file received as part of request.");
				}
				// getName() keeps only the last path component of the uploaded temporary file.
				String filename = uploadedFile.getName();
				m_succeded = uploadBackup(uploadedFile, filename);
				// upload is based on iframe, need to generate an HTML response
				writeHtmlResponse(out);
				return;
			}
			else if (CMD_RESTORE.equals(cmd)) {
				String backupId = request.getParameter("backupid");
				m_succeded = restore(backupId);
			}
			else if (CMD_CANCEL_RESTORE.equals(cmd)) {
				m_succeded = cancelRestore();
			}
		}
		catch (Throwable t) {
			LoggerConstants.DEFAULT_LOGGER.error("Unexpected error processing command (" + cmd + ").", t);
			m_succeded = false;
			m_message = t.getMessage();
			// getMessage() may be null; toString() always gives at least the exception class name.
			if (m_message == null) {
				m_message = t.toString();
			}
			if (CMD_UPLOAD_BACKUP.equals(cmd)) {
				// upload is based on iframe, need to generate an HTML response
				writeHtmlResponse(out);
				return;
			}
		}

		PrintWriter pOut = response.getWriter();
		writeResponse(pOut);
	}

	@Override
	public synchronized void processCmd(Tag xTag, HttpServletRequest request, HttpServletResponse response) throws TagException, IOException
	{
		String cmd = request.getParameter("cmd");

		try {

			if (CMD_BACKUP.equals(cmd)) {
				// Ready location to backup to, if one available
				String backupName = request.getParameter("backup_desc");
				String platformIndependentStr = request.getParameter("platform_independent");
				// A null description is allowed; backup() then leaves the description unset.
				m_succeded = backup(backupName, platformIndependentStr);
			}
			else if (CMD_CANCEL_BACKUP.equals(cmd)) {
				m_succeded = cancelBackup();
			}
			else if (CMD_DELETE_BACKUP.equals(cmd)) {
				String backupId = request.getParameter("backupid");
				m_succeded = deleteBackup(backupId);
			}
			else if (CMD_RESTORE.equals(cmd)) {
				String backupId = request.getParameter("backupid");
				m_succeded = restore(backupId);
			}
			else if (CMD_CANCEL_RESTORE.equals(cmd)) {
				m_succeded = cancelRestore();
			}
			else {
				LoggerConstants.DEFAULT_LOGGER.error("Unknown command " + cmd);
			}
		}
		catch (Throwable t) {
			LoggerConstants.DEFAULT_LOGGER.error("Unexpected error processing command (" + cmd + ").", t);
			m_succeded = false;
			m_message = t.getMessage();
			if (m_message == null) {
				m_message = t.toString();
			}
		}

		PrintWriter pOut = response.getWriter();
		writeResponse(pOut);

	}

	@Override
	public void processCmd(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Do nothing - none of our commands should leave us in an unstable state

	}

	/**
	 * Constructor
	 */
	private BackupRestoreTaskHandler()
	{
		// Prevent direct instantiation
	}

	/**
	 * Queues a backup task with the given description
	 * @param backupDesc backup description
	 * @param platformIndependent Boolean value to inform whether to create a
	 *        platform independent backup
	 * @return Boolean value to notify form of the status of the backup
	 * @throws TagException If an unrecoverable error occurs.
	 * @throws IOException If an unrecoverable error occurs.
	 */
	private boolean backup(String backupDesc, String platformIndependent) throws TagException, IOException
	{
		LoggerConstants.DEFAULT_LOGGER.debug("Preparing to add backup task");
		boolean result = false;

		// Create the task object
		BackupTask task = new BackupTask(NSC.getRootDir());

		// Set the backup description (if defined)
		if( backupDesc != null ) {
			task.setParam("backupDesc", backupDesc);
		}
		
		// Boolean.valueOf accepts only "true", ignoring case. For example, "TRUE" gives "true",
		// while null or "yes" gives "false".
		task.setParam("platformIndependent", Boolean.valueOf(platformIndependent).toString());

		// Start the task, returns false on failure
		MaintenanceManager manager = NSC.getMaintenanceManager();
		try {
			// Rejection by the manager shows up as IllegalArgumentException. Its message becomes
			// the response message.
			manager.addTask(task);
			result = true;			
			LoggerConstants.DEFAULT_LOGGER.debug("Backup task added to maintenance manager successfully");
		}
		catch (IllegalArgumentException e) {
			LoggerConstants.DEFAULT_LOGGER.error("Error occured while adding backup task : " + e.getMessage());
			m_message = e.getMessage();
		}

		return result;
	}

	/**
	 * Cancels the current backup task or find what status message was attached to it.
	 * @return Boolean value to notify form of the status of the cancellation
	 * @throws TagException If an unrecoverable error occurs.
	 * @throws IOException If an unrecoverable error occurs.
	 */
	private boolean cancelBackup() throws TagException, IOException
	{
		LoggerConstants.DEFAULT_LOGGER.debug("Preparing to cancel backup task");
		boolean result = false;

		// Pull the current task
		MaintenanceManager maint = NSC.getMaintenanceManager();
		IMaintenanceTask task = maint.getCurrentTask();

		// Validate that the current task is a backup task
		if (!(task instanceof BackupTask)) {
			return result;
		}

		LoggerConstants.DEFAULT_LOGGER.info("Cancelling current task: " + task.getName());

		// Cancel the task, pulling its status message on failure
		result = maint.cancelTask(task);

		if (result == false) {
			m_message = task.getStatusMsg();
		}
		else {
			LoggerConstants.DEFAULT_LOGGER.debug("Task " + task.getName() + " cancelled successfully");
		}

		return result;
	}

	/**
	 * Deletes the backup with the name identified by the specified Id
	 * @param backupId File name of the backup
	 * @return Boolean value to notify form of the status of the delete
	 * @throws TagException If an unrecoverable error occurs.
	 * @throws IOException If an unrecoverable error occurs.
	 */
	private boolean deleteBackup(String backupId) throws TagException, IOException
	{
		LoggerConstants.DEFAULT_LOGGER.info("Deleting backup with ID " + backupId);
		boolean result = false;

		// Make sure the specified file is inside the backups directory and exists
		File backupDir = new File(NSC.getRootDir(), "backups");
		// new File(dir, null) throws NullPointerException, so a missing backupid ends in the
		// caller's catch block.
		File toDelete = new File(backupDir, backupId);
		// Only a positive IOTools.under result lets the delete go ahead. Zero or negative is
		// reported as outside the backups directory.
		if (IOTools.under(backupDir, toDelete) <= 0) {
			m_message = getMessage("BackupRestoreTaskHandler.backupNotInDir", null);
		}
		else if (toDelete.exists()) {
			// Delete the file
			result = toDelete.delete();

			// Notify if there as an error
			if (result == false) {
				m_message = getMessage("BackupRestoreTaskHandler.failedRemBackup", null);
			}
			else {
				LoggerConstants.DEFAULT_LOGGER.debug("Backup deleted successfully");
			}
		}
		else {
			m_message = getMessage("BackupRestoreTaskHandler.noBackup", null);
		}

		return result;
	}

	/**
	 * Uploads a backup file to the backup directory
	 * @param uploadedFile The uploaded backup file
	 * @param filename Name of file
	 * @return Boolean value to notify form of the status of the upload
	 * @throws TagException If an unrecoverable error occurs.
	 * @throws IOException If an unrecoverable error occurs.
	 */
	private boolean uploadBackup(File uploadedFile, String filename) throws TagException, IOException
	{
		if (uploadedFile == null) {
			m_message = getMessage("BackupRestoreTaskHandler.noBackupUploaded", null);
			return false;
		}

		LoggerConstants.DEFAULT_LOGGER.info("Uploaded backup file: " + uploadedFile);
		boolean result = false;

		try {
			// Create the backups directory if it's not there already
			File backupDir = new File(NSC.getRootDir(), "backups");
			if (!backupDir.exists()) {
				backupDir.mkdirs();
			}

			// Check the filename
			File fullpath = new File(backupDir, filename);
			// The same containment check as deleteBackup is applied before anything is written.
			if (IOTools.under(backupDir, fullpath) <= 0) {
				m_message = getMessage("BackupRestoreTaskHandler.backupNotInDir", null);
				return false;
			}

			LoggerConstants.DEFAULT_LOGGER.info("Validating backup file: " + uploadedFile);
            // Validation runs before the copy, so an invalid archive never reaches the backups
            // directory.
            RestoreTask.validateBackupZip(uploadedFile);

			LoggerConstants.DEFAULT_LOGGER.info("Copying uploaded backup file to: " + fullpath);
			// Success requires the copied byte count to equal the uploaded file's length.
			result = IOTools.copyFile(uploadedFile, fullpath, true) == uploadedFile.length();
		}
		finally {
			// Remove the uploaded duplicate backup file
			if (false == uploadedFile.delete() && uploadedFile.exists()) {
				uploadedFile.deleteOnExit();
			}
		}

		if (result == true) {
			LoggerConstants.DEFAULT_LOGGER.debug("Backup file uploaded successfully");
		}

		return result;
	}

	/**
	 * Performs a restore of all data from the backup associated with the
	 * specified Id
	 * @param backupId File name of the backup to use for the restore
	 * @return Boolean value to notify form of the status of the restore
	 * @throws TagException If an unrecoverable error occurs.
	 * @throws IOException If an unrecoverable error occurs.
	 */
	private boolean restore(String backupId) throws TagException, IOException
    {
		LoggerConstants.DEFAULT_LOGGER.debug("Preparing to add restore task");
		boolean result = false;

		// Create the task object
		RestoreTask task = new RestoreTask(NSC.getRootDir());

		// Set the backup to restore from
		task.setParam("backupid", backupId);

		// Start the task, returns false on failure
		MaintenanceManager manager = NSC.getMaintenanceManager();
		try {
			manager.addTask(task);
			result = true;
			LoggerConstants.DEFAULT_LOGGER.debug("Restore task added to maintenance manager successfully");
		}
		catch (IllegalArgumentException e) {
			LoggerConstants.DEFAULT_LOGGER.error("Problem while adding restore task.", e);
            m_message = e.getMessage();
		}

		return result;
	}

	/**
	 * Cancels the current restore task or find what status message was attached to it.
	 * @return Boolean value to notify form of the status of the cancellation
	 * @throws TagException If an unrecoverable error occurs.
	 * @throws IOException If an unrecoverable error occurs.
	 */
	private boolean cancelRestore() throws TagException, IOException
	{
		boolean result = false;

		// Pull the current task
		MaintenanceManager maint = NSC.getMaintenanceManager();
		IMaintenanceTask task = maint.getCurrentTask();

		// Validate that the current task is a restore task
		if (!(task instanceof RestoreTask)) {
			return result;
		}

		LoggerConstants.DEFAULT_LOGGER.info("Cancelling current task: " + task.getName());

		// Cancel the task, pulling its status message on failure
		result = maint.cancelTask(task);

		if (result == false) {
			m_message = task.getStatusMsg();
		}
		else {
			LoggerConstants.DEFAULT_LOGGER.debug("Task " + task.getName() + " cancelled successfully");
		}

		return result;
	}

	/**
	 * Writes the result of the operation to the provided writer
	 * @param out Writer to write response to
	 * @throws TagException If an unrecoverable error occurs.
	 * @throws IOException If an unrecoverable error occurs.
	 */
	private void writeResponse(PrintWriter out) throws TagException, IOException
	{
		// The attribute is spelled "succeded" as written. Renaming it changes the response format.
		String success = m_succeded ? "true" : "false";

		out.write("<result "); //$NON-NLS-1$
		writeAttrEscaped(out, "succeded", success); //$NON-NLS-1$
		writeAttrEscaped(out, "errorCode", m_errorCode); //$NON-NLS-1$
		writeAttrEscaped(out, "message", m_message); //$NON-NLS-1$
		out.write(" />"); //$NON-NLS-1$
	}

	/**
	 * Utility method to write the result wrapped in an HTML page
	 * @param out Writer to write response to
	 * @throws IOException If writing fails.
	 */
	private void writeHtmlResponse(Writer out) throws IOException
	{
		String success = m_succeded ? "true" : "false";
		out.write("<?xml version=\"1.0\"?>\n");
		out.write("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:util=\"www.belbeno.com\">\n");
		out.write("<head>\n");
		out.write("   <script type=\"text/javascript\" src=\"/scripts/nexpose-skin.js\" />\n");
		out.write("   <script type=\"text/javascript\">\n");
		// The frame adopts the skin's document.domain, if one is set, so the parent page can read
		// this result across frames.
		out.write("      if (document.nxp.skin.getDomain() != \"\") {\n");
		out.write("         document.domain = document.nxp.skin.getDomain();\n");
		out.write("      }\n");
		out.write("   </script>\n");
		out.write("</head>\n");
		out.write("<body>\n");
		out.write("   <result ");
		writeAttrEscaped(out, "succeded", success); //$NON-NLS-1$
		writeAttrEscaped(out, "errorCode", m_errorCode); //$NON-NLS-1$
		writeAttrEscaped(out, "message", m_message); //$NON-NLS-1$
		out.write("/>\n");
		out.write("</body>\n");
		out.write("</html>\n");
	}
}
