package com.belbeno.nex.system.error;

/**
 * An error code: its category and the name of its localized message.
 */
public interface IErrorCode
{
	ErrorCategory getCategory();

	/**
	 * @return The key of the error's localized message.
	 */
	String getErrorName();
}
