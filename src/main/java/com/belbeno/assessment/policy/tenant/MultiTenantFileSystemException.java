package com.belbeno.assessment.policy.tenant;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nexpose.exception.IErrorCodeException;

import java.util.Locale;

/**
 * Thrown when a file of the multi-tenant file system cannot be stored.
 */
public class MultiTenantFileSystemException extends Exception implements IErrorCodeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode m_errorCode;
    private final Object[] m_arguments;

    public MultiTenantFileSystemException(String message) {
        this((ErrorCode) null, message, (Object[]) null);
    }

    public MultiTenantFileSystemException(String message, Throwable cause) {
        super(message, cause);
        m_errorCode = null;
        m_arguments = new Object[0];
    }

    public MultiTenantFileSystemException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * @param arguments the arguments of the code's message
     */
    public MultiTenantFileSystemException(ErrorCode errorCode, Object... arguments) {
        this(errorCode, errorCode.getErrorName(), arguments);
    }

    public MultiTenantFileSystemException(ErrorCode errorCode, String message, Object... arguments) {
        super(message);
        m_errorCode = errorCode;
        m_arguments = arguments == null ? new Object[0] : arguments;
    }

    @Override
    public boolean hasErrorCode() {
        return m_errorCode != null;
    }

    @Override
    public ErrorCode getErrorCode() {
        return m_errorCode;
    }

    @Override
    public Object[] getArguments() {
        return m_arguments.clone();
    }

    /**
     * The failures that have a message of their own.
     */
    public enum ErrorCode implements IErrorCode {
        EXTENSION_NOT_SUPPORTED(ErrorCategory.INVALID_DATA),
        EXTENSION_CLASS_NOT_SUPPORTED(ErrorCategory.INVALID_DATA),
        FILE_NOT_CREATED(ErrorCategory.SERVICE_ERROR),
        NAME_CONFLICT(ErrorCategory.CONFLICTING_DATA);

        private final ErrorCategory m_category;

        ErrorCode(ErrorCategory category) {
            m_category = category;
        }

        @Override
        public ErrorCategory getCategory() {
            return m_category;
        }

        /**
         * @return the code of the message, such as "policy.errorcode.extension_not_supported"
         */
        @Override
        public String getErrorName() {
            return "policy.errorcode." + name().toLowerCase(Locale.ROOT);
        }
    }
}
