package com.belbeno.nex.cmd;

/**
 * Thrown when a command line matches no console command.
 */
public class NoSuchCommandException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NoSuchCommandException(String message)
	{
		super(message);
	}
}
