/*
 * A single shared instance handles the "saveDbConfig" and "testConnection" UI commands. Both
 * commands read six connection settings from the request and act on the maintenance manager's
 * current task, but only when that task is a DBConfigTask. Saving copies the values into the
 * task's parameters and runs performTask. Testing passes them to testDbConnection without storing
 * them. The outcome is kept in instance fields that the synchronized processCmd overloads share,
 * and writeResponse reads those fields to build the result element.
 */
package com.belbeno.nexpose.nsc.http.tags.handlers;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.http.tags.BaseTagHandler;
import com.belbeno.nexpose.nsc.http.tags.Tag;
import com.belbeno.nexpose.nsc.http.tags.TagException;
import com.belbeno.nexpose.nsc.maintenance.DBConfigTask;
import com.belbeno.nexpose.nsc.maintenance.IMaintenanceTask;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DbConfigTaskHandler extends BaseTagHandler implements IMaintenanceModeHandler{
	
	/**
	 * Value of "cmd" that only checks whether the supplied settings can connect.
	 */
	public static final String CMD_TEST_COMMECTION = "testConnection";

	/**
	 * Value of "cmd" that stores the supplied settings on the current task and performs it.
	 */
	public static final String CMD_SAVE_DB_CONFIG = "saveDbConfig";
	
	/**
	 * Created lazily by getInstance under the class lock and shared by all requests.
	 */
	private static DbConfigTaskHandler ms_dbMigrationTaskHandler;

	/**
	 * Last command result. It is not reset, so a command matching neither constant reports the
	 * previous outcome.
	 */
	private boolean m_succeded;
	/**
	 * Assigned only in the constructor, so it is always "unknown" in responses.
	 */
	private String m_errorCode;
	/**
	 * Status or error text for the response. It persists across requests until it is overwritten.
	 */
	private String m_message;
	
	/**
	 * Protect class from being instantiated from outside.
	 */
	private DbConfigTaskHandler() {
		m_errorCode = "unknown";
		m_message = "unknown";
	}
	
	public static synchronized DbConfigTaskHandler getInstance() {
		if (ms_dbMigrationTaskHandler == null) {
			ms_dbMigrationTaskHandler = new DbConfigTaskHandler();
		}
		return ms_dbMigrationTaskHandler;
	}

	/**
	 * This will process the commands sent from the UI.
	 * 
	 */
	@Override
	public synchronized void processCmd(Tag tag, HttpServletRequest request, HttpServletResponse response) throws TagException, IOException {
		String databaseType = null;
		String dbHost = null;
		String dbPort = null;
		String dbName = null;
		String dbUsername = null;
		String dbPassword = null;
		
		String cmd = request.getParameter("cmd");
		// Settings are read only for the two known commands. Absent request parameters stay null
		// and are passed on as null.
		if (CMD_SAVE_DB_CONFIG.equals(cmd) || CMD_TEST_COMMECTION.equals(cmd)) {
			databaseType = request.getParameter("databaseType");
			dbHost = request.getParameter("dbHost");
			dbPort = request.getParameter("dbPort");
			dbName = request.getParameter("dbName");
			dbUsername = request.getParameter("dbUsername");
			dbPassword = request.getParameter("dbPassword");
		}
		if (CMD_SAVE_DB_CONFIG.equals(cmd)) {
			m_succeded = saveDbConfig(databaseType,dbHost,dbPort,dbName,dbUsername,dbPassword);
		} else if (CMD_TEST_COMMECTION.equals(cmd)) {
			m_succeded = testDBConnection(databaseType,dbHost,dbPort,dbName,dbUsername,dbPassword);
		}

		// Nothing in this handler catches exceptions, so an exception thrown by the task leaves
		// before any response is written.
		writeResponse(response.getWriter());
	}

	/**
	 * This will process the commands sent from the UI.
	 * 
	 */
	@Override
	public synchronized void processCmd(HttpServletRequest request, HttpServletResponse response) throws TagException, IOException {
		String databaseType = null;
		String dbHost = null;
		String dbPort = null;
		String dbName = null;
		String dbUsername = null;
		String dbPassword = null;
		
		// Same flow as the Tag overload, except that a missing or unrecognised command is also
		// logged.
		String cmd = request.getParameter("cmd");
		if (CMD_SAVE_DB_CONFIG.equals(cmd) || CMD_TEST_COMMECTION.equals(cmd)) {
			databaseType = request.getParameter("databaseType");
			dbHost = request.getParameter("dbHost");
			dbPort = request.getParameter("dbPort");
			dbName = request.getParameter("dbName");
			dbUsername = request.getParameter("dbUsername");
			dbPassword = request.getParameter("dbPassword");
		}
		if (CMD_SAVE_DB_CONFIG.equals(cmd)) {
			m_succeded = saveDbConfig(databaseType,dbHost,dbPort,dbName,dbUsername,dbPassword);
		} else if (CMD_TEST_COMMECTION.equals(cmd)) {
			m_succeded = testDBConnection(databaseType,dbHost,dbPort,dbName,dbUsername,dbPassword);
		} else {
			LoggerConstants.DEFAULT_LOGGER.error("Unknown command " + cmd); 
		}

		writeResponse(response.getWriter());

	}
	
	/**
	 * Passes the db config values to the current DB config task and performs it.
	 */
	private boolean saveDbConfig(String databaseType,String dbHost,String dbPort,String dbName,String dbUsername,String dbPassword)throws TagException, IOException {
		// With no current task, this returns false and leaves m_message unchanged. A current task
		// of another type yields false with that task's status message.
		boolean succeded = false;
		IMaintenanceTask currentTask = NSC.getMaintenanceManager().getCurrentTask();
		if(currentTask != null)	{
			m_message = currentTask.getStatusMsg();
			if(currentTask instanceof DBConfigTask) {
				DBConfigTask task = (DBConfigTask)currentTask;
				try {
					// The task reads the settings under the keys dbms, host, port, database,
					// username and password.
					task.setParam("dbms", databaseType);
					task.setParam("host", dbHost);
					task.setParam("port", dbPort);
					task.setParam("database", dbName);
					task.setParam("username", dbUsername);
					task.setParam("password", dbPassword);

					// Success is whatever performTask returns after the parameters are set.
					succeded = task.performTask();
				} catch (IllegalArgumentException ex) {
					LoggerConstants.DEFAULT_LOGGER.error("Problem while performing DBConfig task.", ex);
					// The caller also stores the returned false in m_succeded, so this assignment
					// and the caller's agree.
					m_succeded = false;
					m_message = ex.getMessage();
				}
			}
			
			// On any failure, including the IllegalArgumentException path, the task's status
			// message replaces the exception text set in the catch.
			if(!succeded) {
				m_message = currentTask.getStatusMsg();
			}
		}
		return succeded;
	}
	
	/**
	 * Tests the db connection with the given values.
	 */
	private boolean testDBConnection(String databaseType,String dbHost,String dbPort,String dbName,String dbUsername,String dbPassword)throws TagException, IOException {
		// Values go straight to testDbConnection without setParam, so a test leaves the task's
		// stored settings unchanged.
		boolean succeded = false;
		IMaintenanceTask currentTask = NSC.getMaintenanceManager().getCurrentTask();
		if(currentTask != null)	{
			m_message = currentTask.getStatusMsg();
			if(currentTask instanceof DBConfigTask) {
				DBConfigTask task = (DBConfigTask)currentTask;
				succeded = task.testDbConnection(databaseType, dbHost, dbPort, dbName, dbUsername, dbPassword);
				if(!succeded) {
					// The task's status message after the failed attempt explains why the
					// connection failed.
					m_message = task.getStatusMsg();
				}
			}
		}
		return succeded;
	}
	

	/**
	 * Builds the same result element as the maintenance handler, with the attribute values escaped
	 * by the base class's writeAttrEscaped.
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
