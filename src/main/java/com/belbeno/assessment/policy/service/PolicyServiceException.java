package com.belbeno.assessment.policy.service;

import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nexpose.exception.IErrorCodeException;

import java.util.Locale;

/**
 * Thrown when a policy service operation fails; a failure with a message of its own has an
 * error code, and may name the policy it concerns.
 */
public class PolicyServiceException extends Exception implements IErrorCodeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode m_errorCode;
    private final PolicyID m_policyID;
    private final Object[] m_arguments;

    public PolicyServiceException(String message) {
        this(message, null, null, new Object[0]);
    }

    public PolicyServiceException(String message, Throwable cause) {
        super(message, cause);
        m_errorCode = null;
        m_policyID = null;
        m_arguments = new Object[0];
    }

    public PolicyServiceException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause);
    }

    public PolicyServiceException(ErrorCode errorCode) {
        this(errorCode.getErrorName(), errorCode, null, new Object[0]);
    }

    public PolicyServiceException(ErrorCode errorCode, Object[] arguments) {
        this(errorCode.getErrorName(), errorCode, null, arguments);
    }

    public PolicyServiceException(ErrorCode errorCode, PolicyID policyID, Object[] arguments) {
        this(errorCode.getErrorName(), errorCode, policyID, arguments);
    }

    public PolicyServiceException(String message, ErrorCode errorCode, PolicyID policyID, Object[] arguments) {
        super(message);
        m_errorCode = errorCode;
        m_policyID = policyID;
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
     * @return the policy that the failure concerns, null if none
     */
    public PolicyID getPolicyID() {
        return m_policyID;
    }

    /**
     * The failures that have a message of their own.
     */
    public enum ErrorCode implements IErrorCode {
        NOT_AN_ADMIN_USER(ErrorCategory.AUTHORIZATION),
        POLICY_ACTIVELY_SCANNED(ErrorCategory.OPERATION_NOT_ALLOWED),
        POLICY_AND_BENCHMARK_NOT_COMPATIBLE(ErrorCategory.INVALID_DATA),
        POLICY_REFERENCED_BY_REPORTS(ErrorCategory.CONFLICTING_DATA),
        POLICY_REFERENCED_BY_SCAN_TEMPLATES(ErrorCategory.CONFLICTING_DATA),
        POLICY_REFERENCED_BY_OTHER_SILO_REPORTS(ErrorCategory.CONFLICTING_DATA),
        POLICY_REFERENCED_BY_OTHER_SILO_SCAN_TEMPLATES(ErrorCategory.CONFLICTING_DATA);

        private final ErrorCategory m_category;

        ErrorCode(ErrorCategory category) {
            m_category = category;
        }

        @Override
        public ErrorCategory getCategory() {
            return m_category;
        }

        /**
         * @return the code of the message, such as "policy.errorcode.not_an_admin_user"
         */
        @Override
        public String getErrorName() {
            return "policy.errorcode." + name().toLowerCase(Locale.ROOT);
        }
    }
}
