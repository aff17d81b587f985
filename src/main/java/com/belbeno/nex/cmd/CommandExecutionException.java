package com.belbeno.nex.cmd;

/**
 * Thrown when a console command fails to execute.
 */
public class CommandExecutionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CommandExecutionException(String message)
	{
		super(message);
	}

	public CommandExecutionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
