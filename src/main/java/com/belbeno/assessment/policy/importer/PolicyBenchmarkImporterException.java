package com.belbeno.assessment.policy.importer;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nexpose.exception.IErrorCodeException;

import java.io.IOException;
import java.util.Locale;

/**
 * Thrown when a policy benchmark cannot be imported, such as an uploaded archive that holds no
 * benchmark: a failure to read the upload.
 */
public class PolicyBenchmarkImporterException extends IOException implements IErrorCodeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode m_errorCode;
    private final Object[] m_arguments;

    public PolicyBenchmarkImporterException(String message) {
        this((ErrorCode) null, message, (Object[]) null);
    }

    public PolicyBenchmarkImporterException(String message, Throwable cause) {
        super(message, cause);
        m_errorCode = null;
        m_arguments = new Object[0];
    }

    public PolicyBenchmarkImporterException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * @param arguments the arguments of the code's message
     */
    public PolicyBenchmarkImporterException(ErrorCode errorCode, Object... arguments) {
        this(errorCode, errorCode.getErrorName(), arguments);
    }

    public PolicyBenchmarkImporterException(ErrorCode errorCode, String message, Object... arguments) {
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
        INVALID_DATASTREAM(ErrorCategory.INVALID_DATA);

        private final ErrorCategory m_category;

        ErrorCode(ErrorCategory category) {
            m_category = category;
        }

        @Override
        public ErrorCategory getCategory() {
            return m_category;
        }

        /**
         * @return the code of the message, such as "policy.errorcode.invalid_datastream"
         */
        @Override
        public String getErrorName() {
            return "policy.errorcode." + name().toLowerCase(Locale.ROOT);
        }
    }
}
