package com.belbeno.nexpose.nsc.console;

import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.NoSuchCommandException;

/**
 * Runs a console command line, such as those typed on the console's command prompt. The console
 * itself does it with NSC.executeConsoleCommand.
 */
public interface IConsoleCommandExecutor
{
    /**
     * @param line the command line.
     * @return the command's output.
     * @throws NoSuchCommandException when no command matches the line.
     * @throws CommandExecutionException when the command fails.
     */
    String executeConsoleCommand(String line) throws CommandExecutionException, NoSuchCommandException;
}
