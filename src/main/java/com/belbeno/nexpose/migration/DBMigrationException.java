/*
 * Carries a migration failure either as a plain message or cause, or as an ErrorCode with optional
 * string arguments, and hasErrorCode tells a caller which form it holds. Each code maps to an
 * ErrorCategory and a lowercase dotted error name.
 */
package com.belbeno.nexpose.migration;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;

public class DBMigrationException extends Exception
{
    private ErrorCode m_errorCode;
    private String[] m_arguments;

    public DBMigrationException(String message)
    {
        super(message);
    }

    public DBMigrationException(Throwable cause)
    {
        super(cause);
    }

    public DBMigrationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Leaves the message and cause null, so this failure is known only through getErrorCode.
     */
    public DBMigrationException(ErrorCode errorCode)
    {
        m_errorCode = errorCode;
    }

    public DBMigrationException(ErrorCode errorCode, String... args)
    {
        m_errorCode = errorCode;
        m_arguments = args;
    }

    public ErrorCode getErrorCode()
    {
        return m_errorCode;
    }

    public String[] getArguments()
    {
        // Null unless the varargs constructor was used; the stored array itself is returned.
        return m_arguments;
    }

    public boolean hasErrorCode()
    {
        return m_errorCode != null;
    }

    public enum ErrorCode implements IErrorCode
    {
        NOT_ENOUGH_SPACE(ErrorCategory.UNAVAILABLE),
        INVALID_SCHEMA_VERSION(ErrorCategory.INVALID_DATA),
        EXTERNAL_DATABASE(ErrorCategory.UNAVAILABLE),
        VERSION_UP_TO_DATE(ErrorCategory.UNAVAILABLE),
        CLEANUP_FAILS(ErrorCategory.SERVICE_ERROR),
        BACKUP_NOT_RECENT_ENOUGH(ErrorCategory.MISSING_REQUIRED_DATA),
        UNSUPPORTED_ARCHITECTURE(ErrorCategory.INVALID_DATA);

        private ErrorCategory m_category;

        ErrorCode(ErrorCategory category)
        {
            m_category = category;
        }

        @Override
        public ErrorCategory getCategory()
        {
            return m_category;
        }

        @Override
        public String getErrorName()
        {
            // Gives, for example, dbmigration.errorcode.not_enough_space, because the simple name
            // of the enum class is ErrorCode.
            return "dbmigration." + this.getClass().getSimpleName().toLowerCase() + "." + this.name().toLowerCase();
        }
    }
}
