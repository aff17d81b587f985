package com.belbeno.nexpose.credentials.account;

/**
 * Thrown when no resolver exists for a given account.
 */
public class NoSuchResolverException extends Exception {

	/**
     * Creates a NoSuchResolverException with the specified detail message.
     * @param message Details about the error.
     */
    public NoSuchResolverException(String message) {
        // Checked exception outside the `MarshallingException` hierarchy, so callers must handle
        // it separately.
        super(message);
    }

}
