/*
 * A checked exception that carries a required error code and optional message arguments, exposed
 * through the IErrorCodeException interface.
 */
package com.belbeno.nexpose.admin;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nexpose.exception.IErrorCodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ScanKeyStoreFileRepositoryException extends Exception implements IErrorCodeException {
    private ErrorCode m_errorCode = null;
    private List<Object> m_arguments = new ArrayList<>();

    public ScanKeyStoreFileRepositoryException(ErrorCode errorCode, String message, Object... arguments) {
        super(message);
        // Rejecting null here means hasErrorCode is true for every constructed instance.
        m_errorCode = Objects.requireNonNull(errorCode, "The error code cannot be null");
        // The varargs are copied into a list. getArguments builds a new array from that list on
        // each call.
        m_arguments.addAll(Arrays.asList(arguments));
    }

    @Override
    public boolean hasErrorCode() {
        return m_errorCode != null;
    }

    @Override
    public IErrorCode getErrorCode() {
        return m_errorCode;
    }

    @Override
    public Object[] getArguments() {
        return m_arguments.toArray();
    }

    public enum ErrorCode implements IErrorCode {
        CERTIFICATE_NOT_FOUND(ErrorCategory.NOT_FOUND);

        private ErrorCategory m_category;

        ErrorCode(ErrorCategory category) {
            m_category = category;
        }

        public ErrorCategory getCategory() {
            return m_category;
        }

        public String getErrorName() {
            // For CERTIFICATE_NOT_FOUND the simple class name is "ErrorCode", giving
            // "scankeystore.errorcode.certificate_not_found".
            return "scankeystore." + this.getClass().getSimpleName().toLowerCase() + "." + name().toLowerCase();
        }
    }
}
