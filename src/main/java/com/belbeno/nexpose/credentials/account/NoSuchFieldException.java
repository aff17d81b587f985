package com.belbeno.nexpose.credentials.account;

import com.belbeno.nexpose.credentials.repo.MarshallingException;

/**
 * Thrown when the specified field is used but the field does not exist in the
 * context of use.
 */
public class NoSuchFieldException extends MarshallingException {

	/**
     * Constructs a marshalling exception.
     * 
     * @param message
     *          The message that contains details of the exception.
     */
    public NoSuchFieldException(String message) {
        // Extends `MarshallingException`, so callers catching that also catch this. Inside this
        // package the name refers to this class, not `java.lang.NoSuchFieldException`.
        super(message);
    }
}
