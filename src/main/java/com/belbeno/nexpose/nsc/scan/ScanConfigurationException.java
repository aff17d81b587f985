/*
 * Checked exception for scan configuration failures, which always carries a non-null ErrorCode and
 * optionally a list of message arguments. Shorter constructors delegate to the four-argument one,
 * which checks the code and copies any varargs into the argument list. The nested ErrorCode enum
 * pairs each code with an error category and builds a dotted lowercase error name.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nexpose.exception.IErrorCodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ScanConfigurationException
    extends Exception
    implements IErrorCodeException
{

        private ErrorCode             m_errorCode;
        private List<Object>          m_arguments = new ArrayList<>();

    
        public ScanConfigurationException(String message, ErrorCode errorCode)
        {
            // The cast resolves to the three-argument constructor, which takes the code first and
            // the message second.
            this(errorCode, message, (Exception)null );
        }
    
        public ScanConfigurationException(ErrorCode errorCode, String message, Exception cause)
        {
            this(errorCode, message, cause, new Object[0] );
        }
    
        public ScanConfigurationException(ErrorCode errorCode, String message, Exception cause, Object... args)
        {
            super(message, cause);
            // A null code throws NullPointerException here, so a constructed instance never lacks
            // a code.
            m_errorCode = Objects.requireNonNull(errorCode,"The error code cannot be null");
            // Null or empty varargs are ignored, leaving the argument list empty.
            if (args != null && args.length > 0) {
                m_arguments.addAll(Arrays.asList(args));
            }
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
            return null;
        }
        
        
        public enum ErrorCode implements IErrorCode
        {
                /**
                 * Security and session codes are AUTHORIZATION, an unreachable datastore is
                 * UNAVAILABLE, and the rest are INVALID_DATA.
                 */
                ALERT_CONFIG(ErrorCategory.INVALID_DATA),
                SECURITY(ErrorCategory.AUTHORIZATION),
                INVALID_SESSION(ErrorCategory.AUTHORIZATION),
                DUPLICATE_SCANCONFIG_NAME(ErrorCategory.INVALID_DATA),
                DATASTORE_UNAVAILABLE(ErrorCategory.UNAVAILABLE),
                DATASTORE(ErrorCategory.INVALID_DATA),
                UPDATE(ErrorCategory.INVALID_DATA),
                CREATE(ErrorCategory.INVALID_DATA)
            ;
    
            private ErrorCategory        m_category;
    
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
                // The simple class name is "ErrorCode", so DATASTORE_UNAVAILABLE yields
                // "scan-config.errorcode.datastore_unavailable".
                return "scan-config" + "."
                    + this.getClass() .getSimpleName() .toLowerCase() + "." + name() .toLowerCase();
            }
            
            
            
        }

}
