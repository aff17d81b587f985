/*
 * Console command that starts a policy benchmark sync through NSC, using the policy file system
 * from the legacy bean provider. Any failure is turned into a console message instead of an
 * exception.
 */
package com.belbeno.nexpose.nsc.console;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;

import java.util.Map;

/**
 * Console command which syncs policy benchmarks
 */
public class SyncPolicyBenchmarkCommand extends ConsoleCommand {

    public SyncPolicyBenchmarkCommand() {
        // \s+ needs at least one space between "policy" and "benchmarks"; trailing whitespace is
        // accepted.
        super("^\\s*sync\\s*policy\\s+benchmarks\\s*$", "sync policy benchmarks", "Syncs policy benchmarks.", false);
    }

    /**
     * Executes the command
     * @param properties The parameters for this command
     * @return The message to be outputted
     */
    @Override
    public String execute(Map<String, String> properties) {
        try {
            NSC.syncPolicyBenchmarks(NexsharedAvoidUsingMeBeanProvider.getPolicyFileSystem());
            return "Sync policy benchmarks command was successful.";
        } catch (Throwable ex) {
            LoggerConstants.DEFAULT_LOGGER.warn("An error was encountered when running the sync policy benchmarks command.", ex);
            return "There was an error executing this command.\n\nThe following error occured:\n\n" + ex.getMessage();
        }
    }
}
