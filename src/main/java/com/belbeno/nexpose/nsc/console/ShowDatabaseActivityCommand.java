/*
 * Returns a diagnostic text of current database activity, taken from the administration repository
 * inside a synchronous global admin task, or fixed error text when that fails.
 */
package com.belbeno.nexpose.nsc.console;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.task.AdminGlobalTask;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.util.Map;

public class ShowDatabaseActivityCommand extends ConsoleCommand {

	public ShowDatabaseActivityCommand() {
		// "act" accepts an optional "ivity", so both "show db act" and "show database activity"
		// match.
		super("^\\s*show\\s+(db|database)\\s+act(ivity)?\\s*$",
				"show (database|db) act[ivity]",
				"Display diagnostic information that may be useful for debugging or monitoring database activity.",
				false);
	}

	@Override
	public String execute(final Map<String, String> formalParameters)
			throws CommandExecutionException {
		return getDatabaseActivity();
	}

	/**
	 * Static and public, so it can be called without a command instance. Any throwable is logged
	 * and replaced by a fixed message, so callers always get a string back.
	 */
	public static String getDatabaseActivity() {
        String databaseActivity;
		try
		{
		    databaseActivity = (String) new AdminGlobalTask("DiagGetDatabaseActivity",
		    		() -> NexsharedAvoidUsingMeBeanProvider.getAdministrationRepository().getDatabaseActivity()).runSynchronously();
		} catch (final Throwable t)
		{
			LoggerConstants.DEFAULT_LOGGER.error(t.getLocalizedMessage(), t);
			databaseActivity = "An error occurred while collecting database activity information.";
		}
		return databaseActivity;		
	}
}
