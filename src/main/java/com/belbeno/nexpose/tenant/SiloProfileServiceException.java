/*
 * Checked exception for silo profile operations that can carry an ErrorCode and positional
 * arguments describing the failure. The cause-only and message-only constructors leave both of
 * these null, so callers must check for null before using them.
 */
package com.belbeno.nexpose.tenant;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;

public class SiloProfileServiceException extends Exception
{
    private ErrorCode m_errorCode;
    private Object[] m_args;

    public SiloProfileServiceException( Exception undelyingException )
    {
        super( undelyingException );
    }
    
    public SiloProfileServiceException( String message )
    {
        super( message );
    }
    
    /**
     * The varargs array is stored as passed; with no arguments supplied it is an empty array, not
     * null.
     */
    public SiloProfileServiceException( ErrorCode errorCode, String message, Object... args )
    {
        super( message );
        m_errorCode = errorCode;
        m_args = args;
    }

    /**
     * Returns the stored array itself, or null when a constructor without an error code was used.
     */
    public Object[] getArguments()
    {
        return m_args;
    }
    
    public ErrorCode getErrorCode()
    {
        return m_errorCode;
    }
    
    /**
     * Each code carries an ErrorCategory, and getErrorName builds a lowercase dotted key from the
     * enum's class name and the constant's name.
     */
    public enum ErrorCode implements IErrorCode
    {
        SILO_REFERENCED(ErrorCategory.OPERATION_NOT_ALLOWED),
        UNABLE_TO_DELETE_SILO_PROFILE(ErrorCategory.AUTHORIZATION),
        SILO_PROFILE_ALREADY_EXISTS(ErrorCategory.INVALID_DATA),
        UNABLE_TO_LIST_SILO_PROFILES(ErrorCategory.AUTHORIZATION),
        UNABLE_TO_RETRIEVE_SILO_PROFILE(ErrorCategory.AUTHORIZATION),
        SILO_PROFILE_NAME_ALREADY_EXISTS(ErrorCategory.INVALID_DATA),
        SILO_PROFILE_NAME_AND_ID_ALREADY_EXISTS(ErrorCategory.INVALID_DATA),
        UNABLE_TO_LIST_SILO_PROFILE_LICENSE_MODULES(ErrorCategory.AUTHORIZATION),
        COULD_NOT_DETERMINE_SILO_PROFILE_UNIQUENESS(ErrorCategory.CONFLICTING_DATA),
        UNABLE_TO_PERFORM_OPERATION(ErrorCategory.AUTHORIZATION),
        UNABLE_TO_LIST_SILO_PROFILE_REPORT_TEMPLATES(ErrorCategory.AUTHORIZATION),
        UNABLE_TO_LIST_SILO_PROFILE_SCAN_TEMPLATES(ErrorCategory.AUTHORIZATION),
        UNABLE_TO_LIST_SILO_PROFILE_SCAN_ENGINES(ErrorCategory.AUTHORIZATION),
        UNABLE_TO_LIST_SILO_PROFILE_RESTRICTED_REPORT_SECTIONS(ErrorCategory.AUTHORIZATION),
        UNABLE_TO_LIST_SILO_PROFILE_RESTRICTED_REPORT_FORMATS(ErrorCategory.AUTHORIZATION),
        SILO_PROFILE_TO_UPDATE_DOES_NOT_EXIST(ErrorCategory.CONFLICTING_DATA),
        COULD_NOT_DETERMINE_EXISTENCE(ErrorCategory.INVALID_DATA),
        UNABLE_TO_CREATE_SILO_PROFILE(ErrorCategory.INVALID_DATA),
        UNABLE_TO_UPDATE_SILO_PROFILE(ErrorCategory.INVALID_DATA);
        

        private com.belbeno.nex.system.error.ErrorCategory m_category;
        
        ErrorCode(ErrorCategory category)
        {
            this.m_category = category;
        }
        
        public ErrorCategory getCategory()
        {
            return m_category;
        }

        @Override
        public String getErrorName()
        {
            // None of these constants has a body, so getClass() is ErrorCode; SILO_REFERENCED, for
            // example, yields siloprofile.errorcode.silo_referenced.
            return "siloprofile." + this.getClass().getSimpleName().toLowerCase() + "." + name().toLowerCase();
        }
    }
}
