package com.belbeno.nex.nsc.integrator;

/**
 * Failure to integrate imported asset data.
 */
public class IntegrationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public IntegrationException(String message)
	{
		super(message);
	}

	public IntegrationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
