package com.belbeno.nexpose.nsc;

import com.belbeno.nex.cmd.ConsoleCommand;

import java.util.List;
import java.util.Map;

/**
 * Lists the usage and description of each console command that is listed in the help.
 */
public class HelpCommand extends ConsoleCommand
{
	private final List<ConsoleCommand> m_commands;

	/**
	 * @param commands The console's commands; the list is read each time the help is shown.
	 */
	public HelpCommand(List<ConsoleCommand> commands)
	{
		super("^\\s*help\\s*$", "help", "Lists the available commands.");
		m_commands = commands;
	}

	@Override
	public String execute(Map<String, String> params)
	{
		StringBuilder sb = new StringBuilder("Available commands:\n");
		for (ConsoleCommand command : m_commands)
		{
			if (command.isVisible())
				sb.append(command.getUsage()).append("\n    ").append(command.getDescription()).append('\n');
		}
		return sb.toString();
	}
}
