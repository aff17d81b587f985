package com.belbeno.nex.cmd;

/**
 * Thrown when a command line matches no console command: an execution that fails before it starts.
 */
public class NoSuchCommandException extends CommandExecutionException
{
	private static final long serialVersionUID = 1L;

	private final String m_command;

	/**
	 * @param command The command line that matches no command.
	 */
	public NoSuchCommandException(String command)
	{
		super("Unknown command: " + command);
		m_command = command;
	}

	public String getCommand()
	{
		return m_command;
	}
}
