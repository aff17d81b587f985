package com.belbeno.nexpose.credentials;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nexpose.exception.IErrorCodeException;

/**
 * Thrown when scan credentials cannot be read, converted or stored.
 */
public class ScanCredentialsException extends Exception implements IErrorCodeException
{
    public enum ErrorCode implements IErrorCode
    {
        /** The credential's service type is unknown or its values are invalid. */
        UNKNOWN_TYPE(ErrorCategory.INVALID_DATA),
        /** A service or repository that the credentials depend on failed. */
        SERVICE(ErrorCategory.SERVICE_ERROR);

        private final ErrorCategory m_category;

        ErrorCode(ErrorCategory category)
        {
            m_category = category;
        }

        @Override
        public ErrorCategory getCategory() { return m_category; }

        @Override
        public String getErrorName()
        {
            return "scancredentials." + this.getClass().getSimpleName().toLowerCase() + "." + name().toLowerCase();
        }
    }

    private final ErrorCode m_errorCode;

    public ScanCredentialsException(String message, ErrorCode errorCode)
    {
        super(message);
        m_errorCode = errorCode;
    }

    public ScanCredentialsException(ErrorCode errorCode, String message)
    {
        this(message, errorCode);
    }

    public ScanCredentialsException(ErrorCode errorCode, String message, Throwable cause)
    {
        super(message, cause);
        m_errorCode = errorCode;
    }

    @Override
    public boolean hasErrorCode()
    {
        return m_errorCode != null;
    }

    @Override
    public ErrorCode getErrorCode()
    {
        return m_errorCode;
    }

    @Override
    public Object[] getArguments()
    {
        return new Object[0];
    }
}
