/*
 * Checked exception for user operations that can carry an error code and message arguments
 * alongside the usual message and cause. The code-based constructors keep the raw arguments for
 * later formatting, while the message and cause constructors leave both the code and the arguments
 * null. Each ErrorCode ties a name to an error category and builds a lowercase dotted error name.
 */
package com.belbeno.nexpose.tenant;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;

/**
 * Exception for user related errors.
 */
public class UserServiceException extends Exception {
    private ErrorCode m_errorCode;
    private Object[] m_args;
    
    public UserServiceException(ErrorCode errorCode, String message, Object... args) {
        super(message);
        m_errorCode = errorCode;
        m_args = args;
    }
    /**
     * No message is set, so getMessage returns null, and callers must rely on the code and the
     * arguments.
     */
    public UserServiceException(ErrorCode errorCode, Object... args) {
        m_errorCode = errorCode;
        m_args = args;
    }
    public UserServiceException(String message) {
        super(message);
    }
    
    public UserServiceException(Throwable cause) {
        super(cause);
    }
    
    public UserServiceException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Returns the stored array itself: null from the message or cause constructors, and empty when
     * no varargs were passed.
     */
    public Object[] getArguments() {
        return m_args;
    }
    
    /**
     * @return the errorCode
     */
    public ErrorCode getErrorCode() {
        return m_errorCode;
    }
    public enum ErrorCode implements IErrorCode {
        UNABLE_TO_CREATE_USER(ErrorCategory.INVALID_DATA),
        USER_ALREADY_EXISTS(ErrorCategory.CONFLICTING_DATA),
        NOT_AUTHORIZED_TO_UNLOCK(ErrorCategory.AUTHORIZATION),
        USER_DISABLED_NO_UNLOCK(ErrorCategory.OPERATION_NOT_ALLOWED),
        USER_DEL_FAILED_HAS_TICKETS(ErrorCategory.CONFLICTING_DATA),
        USER_DEL_FAILED_HAS_REPORTS(ErrorCategory.CONFLICTING_DATA),
        USER_DEL_FAILED_HAS_TICKETS_AND_REPORT(ErrorCategory.CONFLICTING_DATA);
        
        
        private ErrorCategory m_category;
        
        private ErrorCode(ErrorCategory category) {
            m_category = category;
        }
        
        public ErrorCategory getCategory() {
            return m_category;
        }
        /**
         * For USER_ALREADY_EXISTS this yields 'user.errorcode.user_already_exists', because
         * constants without bodies report ErrorCode as their class.
         */
        public String getErrorName() {
        	StringBuilder builder = new StringBuilder();
        	builder.append("user."); // Category
        	builder.append(getClass().getSimpleName().toLowerCase()); // Type
        	builder.append("." + name().toLowerCase()); // ErrorCode
        	return builder.toString();
        }
    }
}
