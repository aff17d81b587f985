/*
 * Carries one maintenance-mode request and its result. String constants name the request
 * parameters, commands, error codes and target tasks, and a mutable record holds the outcome and
 * the current task's details. Every String field starts at UNKNOWN except the global message,
 * which starts empty; succeeded starts false and the database port starts at -1. A reader can
 * therefore tell which values a handler never set. Getters and setters read and write the fields
 * directly, with no checks.
 */
package com.belbeno.nexpose.nsc.maintenance;

public class MaintenanceModeInfo {
    //================ Command parameters
    public static final String PARAM_CMD = "cmd";
    public static final String PARAM_TARGET_TASK = "targetTask";
    public static final String PARAM_CANCEL_ALL_TASKS = "cancelAllTasks";
    public static final String PARAM_INCLUDE_HISTORY = "includeHistory";
    public static final String PARAM_RETURN_FULL_HISTORY = "returnFullHistory";

    //================ Commands
    public static final String CMD_GET_TASK_STATUS = "getTaskStatus";
    public static final String CMD_GET_TASK_STATUS_HISTORY = "getTaskStatusHistory";
    public static final String CMD_RESTART_SERVER = "restartServer";
    public static final String CMD_SEND_LOGS = "sendLogs";
    public static final String CMD_SAVE_LOGS = "saveLogs";
    public static final String CMD_SAVE_DB_CONFIG = "saveDbConfig";

    //================ Misc. constants
    public static final String TRUE = "true";
    /**
     * TRUE and FALSE are lower-case text rather than Boolean values; UNKNOWN is also the default
     * of most fields below.
     */
    public static final String FALSE = "false";
    public static final String UNKNOWN = "unknown";

    //================ Error codes
    public static final String ERROR_CODE_UNKNOWN_CMD = "unknownCmd";
    public static final String ERROR_CODE_UNKNOWN_TARGET_TASK = "unknownTargetTask";
    public static final String ERROR_CODE_CONNECTION_FAILED = "connectionFailed";
    public static final String ERROR_CODE_PERMISSION_DENIED = "permissionDenied";

    //================ Maintenance tasks
    public static final String TARGET_TASKS_MM_HANDLER = "maintModeHandler";
    public static final String TARGET_TASKS_DB_MIGRATION = "dbMigration";
    public static final String TARGET_TASKS_DB_CONFIG = "dbConfig";
    public static final String TARGET_TASKS_FILE_CLEANUP = "fileCleanUp";
    public static final String TARGET_TASKS_BACKUP_RESTORE = "backupRestore";
    public static final String TARGET_TASKS_DB_MAINTENANCE = "dbMaintenance";
    /**
     * Same string as UNKNOWN, so equals() cannot tell an unknown target task from any field still
     * at its UNKNOWN default.
     */
    public static final String TARGET_TASK_UNKNOWN = UNKNOWN;

    //================ Result returned fields
    private String m_status = UNKNOWN;
    private String m_cmd = UNKNOWN;
    /**
     * Has no unknown state: it is false until setSucceeded(true), so an unset result reads as a
     * failure.
     */
    private boolean m_succeeded;
    /**
     * Stays UNKNOWN unless a caller stores one of the error code strings above or another value.
     */
    private String m_errorCode = UNKNOWN;
    /**
     * Starts empty rather than UNKNOWN, unlike the other message field.
     */
    private String m_globalMessage = "";
    private String m_message = UNKNOWN;

    //================ Maintenance task status fields
    private String m_taskName = UNKNOWN;
    private String m_taskType = UNKNOWN;

    /**
     * Kept as strings rather than booleans, so an unset value (UNKNOWN) differs from "false".
     */
    private String m_isAutomatic = UNKNOWN;
    private String m_inMaintMode = UNKNOWN;

    private String m_dbType = UNKNOWN;
    private String m_dbHost = UNKNOWN;
    private String m_dbName = UNKNOWN;
    /**
     * -1 marks an unset port, because no valid port is negative.
     */
    private int m_dbPort = -1;
    private String m_dbUsername = UNKNOWN;

    public String getStatus() {
        return m_status;
    }

    /**
     * Stores the value as given; passing null replaces the UNKNOWN default with null.
     */
    public void setStatus(String status) {
        m_status = status;
    }

    public String getCmd() {
        return m_cmd;
    }

    public void setCmd(String cmd) {
        m_cmd = cmd;
    }

    public boolean isSucceeded() {
        return m_succeeded;
    }

    public void setSucceeded(boolean succeeded) {
        m_succeeded = succeeded;
    }

    public String getErrorCode() {
        return m_errorCode;
    }

    public void setErrorCode(String errorCode) {
        m_errorCode = errorCode;
    }

    public String getGlobalMessage() {
        return m_globalMessage;
    }

    public void setGlobalMessage(String globalMessage) {
        m_globalMessage = globalMessage;
    }

    public String getMessage() {
        return m_message;
    }

    public void setMessage(String message) {
        m_message = message;
    }

    public String getTaskName() {
        return m_taskName;
    }

    public void setTaskName(String taskName) {
        m_taskName = taskName;
    }

    public String getTaskType() {
        return m_taskType;
    }

    public void setTaskType(String taskType) {
        m_taskType = taskType;
    }

    public String getIsAutomatic() {
        return m_isAutomatic;
    }

    public void setIsAutomatic(String isAutomatic) {
        m_isAutomatic = isAutomatic;
    }

    public String getInMaintMode() {
        return m_inMaintMode;
    }

    public void setInMaintMode(String inMaintMode) {
        m_inMaintMode = inMaintMode;
    }

    public String getDbType() {
        return m_dbType;
    }

    public void setDbType(String dbType) {
        m_dbType = dbType;
    }

    public String getDbHost() {
        return m_dbHost;
    }

    public void setDbHost(String dbHost) {
        m_dbHost = dbHost;
    }

    public String getDbName() {
        return m_dbName;
    }

    public void setDbName(String dbName) {
        m_dbName = dbName;
    }

    public int getDbPort() {
        return m_dbPort;
    }

    public void setDbPort(int dbPort) {
        // Accepts any int, including -1 to mark the port as unset again.
        m_dbPort = dbPort;
    }

    public String getDbUsername() {
        return m_dbUsername;
    }

    public void setDbUsername(String dbUsername) {
        m_dbUsername = dbUsername;
    }
}
