package com.belbeno.nexpose.engine;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nexpose.exception.IErrorCodeException;

/**
 * Thrown when a scan engine or engine pool cannot be changed or removed, with the error code that
 * tells why and the arguments of its message.
 */
public class ScanEngineServiceException extends Exception implements IErrorCodeException
{
    public enum ErrorCode implements IErrorCode
    {
        /** The engine is still used by at least one site. */
        ENGINE_IS_INUSE(ErrorCategory.OPERATION_NOT_ALLOWED),
        /** The engine pool is still used by at least one site. */
        ENGINEPOOL_IS_INUSE(ErrorCategory.OPERATION_NOT_ALLOWED);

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
            return "scanengine." + this.getClass().getSimpleName().toLowerCase() + "." + name().toLowerCase();
        }
    }

    private final ErrorCode m_errorCode;
    private final Object[] m_arguments;

    public ScanEngineServiceException(ErrorCode errorCode, String message, Object[] arguments)
    {
        super(message);
        m_errorCode = errorCode;
        m_arguments = (arguments == null) ? new Object[0] : arguments.clone();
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
        return m_arguments.clone();
    }

}
