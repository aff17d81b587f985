/*
 * Checked exception for NSX operations that can carry an ErrorCode plus string arguments, such as
 * the NSX address for CONNECTION or the config name for CALLBACK_INVALID. hasErrorCode tells
 * callers whether the code and arguments are set.
 */
package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;

/**
 * An NSX service exception that may carry an error code and its arguments.
 */
public class NSXServiceException extends Exception
{
    private NSXServiceException.ErrorCode m_errorCode;
    private String[] m_args;

    public NSXServiceException(String message)
    {
        super(message);
    }

    public NSXServiceException(Throwable cause)
    {
        super(cause);
    }

    public NSXServiceException(Exception e, ErrorCode errorCode, String... args)
    {
        super(e);
        m_errorCode = errorCode;
        m_args = args;
    }

    public NSXServiceException(ErrorCode errorCode, String... args)
    {
        m_errorCode = errorCode;
        m_args = args;
    }

    /**
     * False for the message-only and cause-only constructors, which leave both code and arguments
     * null.
     */
    public boolean hasErrorCode()
    {
        return m_errorCode != null;
    }

    public NSXServiceException.ErrorCode getErrorCode()
    {
        return m_errorCode;
    }

    public String[] getArgs()
    {
        return m_args;
    }

    public static enum ErrorCode implements IErrorCode
    {
        CONNECTION(ErrorCategory.UNAVAILABLE), CALLBACK_INVALID(ErrorCategory.INVALID_DATA);

        private ErrorCategory m_category;

        private ErrorCode(ErrorCategory category)
        {
            m_category = category;
        }

        public ErrorCategory getCategory()
        {
            return m_category;
        }

        public String getErrorName()
        {
            // The constants have no bodies, so getClass() is ErrorCode itself. For example,
            // CONNECTION yields "nsx.errorcode.connection".
            return "nsx." + getClass().getSimpleName().toLowerCase() + "." + this.name().toLowerCase();
        }
    }
}
