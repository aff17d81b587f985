package com.belbeno.nexpose.nsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nexpose.risk.UpdateTemporalRiskScoresCommand;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The help lists the usage and description of the listed commands, itself included, and leaves out
 * the commands that are not listed.
 */
class HelpCommandTest
{
	@Test
	void listsTheListedCommands() throws Exception
	{
		List<ConsoleCommand> commands = new ArrayList<>();
		commands.add(new DeleteCustomPropertyCommand());
		commands.add(new UpdateTemporalRiskScoresCommand());
		HelpCommand help = new HelpCommand(commands);
		commands.add(help);

		assertNull(help.match("help me"));
		assertEquals("Available commands:\n"
			+ "delete custom property <property-name>\n"
			+ "    Deletes the current setting for a custom environment property with the given name.\n"
			+ "help\n    Lists the available commands.\n", help.execute(help.match(" HELP ")));
	}
}
