package com.belbeno.nexpose.scap.cce;

/**
 * The exception which is thrown when an issue occurs consuming the CCE compliance mapping.
 */
public class CCEComplianceMappingException extends Exception
{
	//region Constructor
	/**
	 * Initializes a new instance of this exception.
	 */
	public CCEComplianceMappingException()
	{
		// no-op
	}

	/**
	 * Initializes a new instance of this exception with the given message.
	 * 
	 * @param message Information describing the reason this exception was thrown.
	 */
	public CCEComplianceMappingException(String message)
	{
		super(message);
	}

	/**
	 * Initializes a new instance of this exception with the given cause.
	 * 
	 * @param cause The underlying exception that caused this exception to be thrown.
	 */
	public CCEComplianceMappingException(Throwable cause)
	{
		// Throwable sets the message to the cause's toString when the cause is not null.
		super(cause);
	}
	//endregion
}
