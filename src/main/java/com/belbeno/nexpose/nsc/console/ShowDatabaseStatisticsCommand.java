/*
 * Returns database statistics text, fetched from the administration repository inside a
 * synchronous silo admin task, or fixed error text when collection fails.
 */
package com.belbeno.nexpose.nsc.console;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.util.Map;

public class ShowDatabaseStatisticsCommand extends ConsoleCommand {

    public ShowDatabaseStatisticsCommand() {
        // Accepts "db" or "database", followed by "stat" or "statistics".
        super("^\\s*show\\s+(db|database)\\s+stat(?:istics)?\\s*$",
              "show (database|db) stat[istics]",
              "Display diagnostic information that may be useful for debugging or monitoring database activity.",
              false);
    }

    @Override
    public String execute(final Map<String, String> formalParameters) 
            throws CommandExecutionException {
        return getDatabaseStatistics();
    }

    /**
     * The task's result is cast to String. Any throwable, including a failed cast, is logged and
     * replaced by a fixed message.
     */
    private static String getDatabaseStatistics() {
        String databaseActivityDetails;
        try
        {
            // The task is built with a null silo ID, whereas the activity command uses a global
            // task.
            databaseActivityDetails = (String) new AdminSiloTask("DiagGetDatabaseStatistics",
            		null, () -> NexsharedAvoidUsingMeBeanProvider.getAdministrationRepository().getDatabaseStatistics()).runSynchronously();
        } catch (final Throwable t)
        {
            LoggerConstants.DEFAULT_LOGGER.error(t.getLocalizedMessage(), t);
            databaseActivityDetails = "An error occurred while collecting database statistics information.";
        }
        return databaseActivityDetails;		}
}
