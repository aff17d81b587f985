/*
 * Checked exception for scan configuration license and scheduling problems, which always carries a
 * non-null ErrorCode and optionally a list of message arguments. The two shorter constructors
 * chain down to the four-argument one, where the code is checked and the arguments are stored. The
 * nested ErrorCode enum gives each code an error category and a dotted lowercase error name.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nexpose.exception.IErrorCodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ScanConfigLicenseException
    extends Exception
    implements IErrorCodeException
{

        private ErrorCode             m_errorCode;
        private List<Object>          m_arguments = new ArrayList<>();

    
        public ScanConfigLicenseException(String message, ErrorCode errorCode)
        {
            // The (Exception) cast selects the three-argument constructor; note that this
            // constructor takes the message before the code, unlike the others.
            this(errorCode, message, (Exception)null );
        }
    
        public ScanConfigLicenseException(ErrorCode errorCode, String message, Exception cause)
        {
            this(errorCode, message, cause, new Object[0] );
        }
    
        public ScanConfigLicenseException(ErrorCode errorCode, String message, Exception cause, Object... args)
        {
            super(message, cause);
            // requireNonNull throws NullPointerException for a null code, so any instance that is
            // built reports hasErrorCode as true.
            m_errorCode = Objects.requireNonNull(errorCode,"The error code cannot be null");
            // A null or empty varargs array leaves the argument list empty rather than failing.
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
                 * License, template and paused-scan codes map to OPERATION_NOT_ALLOWED; the
                 * run-time, duration, blackout, ad hoc and duplicate-name codes map to
                 * INVALID_DATA.
                 */
                LICENSE(ErrorCategory.OPERATION_NOT_ALLOWED),
                NO_LICENSE(ErrorCategory.OPERATION_NOT_ALLOWED),
                SCAN_TEMPLATE(ErrorCategory.OPERATION_NOT_ALLOWED),
                LICENSE_EXCEEDED(ErrorCategory.OPERATION_NOT_ALLOWED),
                NEXT_RUN_TIME(ErrorCategory.INVALID_DATA),
                DURATION(ErrorCategory.INVALID_DATA),
                PAUSED_SCAN(ErrorCategory.OPERATION_NOT_ALLOWED),
                ADHOC_PAST(ErrorCategory.INVALID_DATA),
                NEXT_RUN_TIME_BLACKOUT(ErrorCategory.INVALID_DATA),
                DURATION_BLACKOUT(ErrorCategory.INVALID_DATA),
                DUPLICATE_SCHEDULE_NAMES(ErrorCategory.INVALID_DATA),
                ADHOC_PAST_BLACKOUT(ErrorCategory.INVALID_DATA)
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
                // For constants without bodies, getClass() is ErrorCode, so NO_LICENSE yields
                // "scan-config-license.errorcode.no_license".
                return "scan-config-license" + "."
                    + this.getClass() .getSimpleName() .toLowerCase() + "." + name() .toLowerCase();
            }
            
            
            
        }

}
