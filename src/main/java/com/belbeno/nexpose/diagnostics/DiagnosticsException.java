package com.belbeno.nexpose.diagnostics;

/**
 * Thrown when there is a problem running a diagnostic.
 */
public class DiagnosticsException extends Exception
{
	/**
	 * Constructor.
	 * @param message The message to be associated with this execption.
	 */
	public DiagnosticsException(String message)
	{
		super(message);
	}
	
	/**
	 * Constructor.
	 * @param message The message to be associated with this execption.
	 * @param cause The cause of the execption.
	 */
	public DiagnosticsException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	/**
	 * Constructor.
	 * @param cause The cause of the execption.
	 */
	public DiagnosticsException(Throwable cause)
	{
		// Throwable(Throwable) makes the message of this exception the cause's toString().
		super(cause);
	}
}
