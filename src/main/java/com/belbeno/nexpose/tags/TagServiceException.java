/*
 * Checked exception for tag service failures that carries an ErrorCode, each mapped to an
 * ErrorCategory, plus any message arguments, all exposed through the IErrorCodeException methods.
 */
package com.belbeno.nexpose.tags;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nexpose.exception.IErrorCodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class TagServiceException extends Exception implements IErrorCodeException {

	public enum ErrorCode implements IErrorCode {
		TAG_IS_BUILTIN(ErrorCategory.OPERATION_NOT_ALLOWED),
		TAG_NOT_FOUND(ErrorCategory.NOT_FOUND),
		TAG_NAME_CONFLICTS(ErrorCategory.CONFLICTING_DATA),
		CANT_CREATE_CRITICALITY_TAG(ErrorCategory.OPERATION_NOT_ALLOWED),
		OBJECT_TAGGED_TWICE(ErrorCategory.OPERATION_NOT_ALLOWED),
		OBJECT_NOT_TAGGED(ErrorCategory.NOT_FOUND);

		private ErrorCategory m_category;

		ErrorCode(ErrorCategory category) {
			m_category = category;
		}

		@Override
		public ErrorCategory getCategory() { return m_category; }

		@Override
		public String getErrorName() {
			// Builds the key from the lowercased enum class name and constant, e.g. TAG_NOT_FOUND
			// gives "tag.errorcode.tag_not_found".
			return "tag." + this.getClass().getSimpleName().toLowerCase() + "." + name().toLowerCase();
		}
	}

	private ErrorCode m_errorCode = null;
	private List<Object> m_arguments = new ArrayList<>();

	public TagServiceException(ErrorCode errorCode, String msg, Object... args) {
		super(msg);
		// The only constructor rejects a null code, so hasErrorCode returns true for every
		// instance.
		m_errorCode = Objects.requireNonNull(errorCode, "The error code cannot be null");
		m_arguments.addAll(Arrays.asList(args));
	}

	@Override
	public boolean hasErrorCode() {
		return (m_errorCode != null);
	}

	@Override
	public ErrorCode getErrorCode() {
		return m_errorCode;
	}

	@Override
	public Object[] getArguments() {
		// ArrayList.toArray builds a new array on each call, in the order the arguments were
		// given.
		return m_arguments.toArray();
	}

}
