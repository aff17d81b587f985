/*
 * Unchecked exception for a failed policy creation that carries an ErrorCode, whose category and
 * dotted error name identify the failure, plus the policy string, which getArguments returns as
 * the only message argument.
 */
package com.belbeno.nexpose.policy.service;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;

/**
 * Policy creation exception carrying an error code.
 */
public class PolicyCreateException extends RuntimeException
{
    public enum ErrorCode implements IErrorCode 
    {
    	/**
    	 * All three codes use ErrorCategory.UNAVAILABLE.
    	 */
    	POLICY_ALREADY_EXISTS(ErrorCategory.UNAVAILABLE),
    	POLICY_UPLOAD_CONFLICT(ErrorCategory.UNAVAILABLE),
    	POLICY_CANNOT_SAVE(ErrorCategory.UNAVAILABLE);
    		

    	private ErrorCategory m_category;

        ErrorCode(ErrorCategory category)
        {
        	m_category = category;
        }

        @Override
        public ErrorCategory getCategory() { return m_category; }

        @Override
        public String getErrorName() 
        {
            // None of the constants has a body, so getClass() is ErrorCode and
            // POLICY_ALREADY_EXISTS gives policy-create.errorcode.policy_already_exists.
            return "policy-create." + getClass().getSimpleName().toLowerCase() + "." + name().toLowerCase();
        }
    }
    
    private ErrorCode m_errorCode;
    private String m_policy;
    
    public PolicyCreateException(String policy, ErrorCode errorCode)
    {
        m_errorCode = errorCode;
        m_policy = policy;
    }
    
    public PolicyCreateException(String policy, ErrorCode errorCode, Exception cause)
    {
        super(cause);
        m_errorCode = errorCode;
        m_policy = policy;
    }
    
    public Object[] getArguments()
    {
        return new Object[]{m_policy};
    }
    
    public ErrorCode getErrorCode()
    {
        return m_errorCode;
    }
    
    public boolean hasErrorCode()
    {
        // Both constructors accept a null code, so callers test this before using getErrorCode.
        return m_errorCode != null;
    }
}
