/*
 * Prints scheduled scan blackouts. When there is no current silo and no request user it prints the
 * blackouts of all silos; otherwise it prints only those of the current silo's scheduler.
 */
package com.belbeno.nexpose.nsc.console;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.scheduler.SchedulerService;

import java.util.Map;

public class ShowBlackoutCommand extends ConsoleCommand {

    public ShowBlackoutCommand() {
        // Both "show" and the trailing "s" are optional, so "blackout", "blackouts" and "show
        // blackouts" all match.
        super("^\\s*(show)?\\s*blackout(?:s)?\\s*$", "[show] blackout", "Show the scheduled scan blackouts.");
    }
	
    @Override
    public String execute(Map<String, String> formalParameters) throws CommandExecutionException {
		SchedulerService schedulerService = SchedulerService.build();
		SiloID systemSiloID = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID();
		User user = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser();
		String output;
		if (systemSiloID == null && user == null) {
			output = schedulerService.printAllBlackouts();
		}
		else {
			// The silo ID is read from the provider again here rather than taken from
			// systemSiloID.
			output = schedulerService.printBlackout(schedulerService.getScheduler(NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID()));
		}
		return output;
	}
	

}
