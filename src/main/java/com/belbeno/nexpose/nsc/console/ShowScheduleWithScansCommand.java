/*
 * Extends the inherited schedule command's table output with the system schedule followed by silo
 * schedules. It prints all silos when there is no current silo and no request user, and otherwise
 * only the current silo. The extra text is inserted before the last closing border of the
 * inherited table, so the added rows appear inside that table.
 */
package com.belbeno.nexpose.nsc.console;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.cmd.commands.ShowScheduleCommand;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.scheduler.Scheduler;

import java.util.Map;

public class ShowScheduleWithScansCommand extends ShowScheduleCommand {
	
    public ShowScheduleWithScansCommand(Scheduler scheduler) {
        super(scheduler);
    }
    
    /**
     * Shows the global schedule together with the system schedule and the silo schedules.
     */
    @Override
    public String execute(Map<String, String> formalParameters) {
        // The inherited output is taken first so that the silo rows can be spliced into it.
        StringBuilder outputBuilder = new StringBuilder(super.execute(formalParameters));
    	SchedulerService schedulerService = SchedulerService.build();
        SiloID systemSiloID = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID();
        User user = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser();
        StringBuilder siloScheduleOutputBuilder = new StringBuilder();
        // The system schedule is always added, ahead of the silo schedules, in both branches.
        siloScheduleOutputBuilder.append(NSCAvoidUsingMeBeanProvider.getSystemSchedulerService().printSchedule());
        if (systemSiloID == null && user == null) {
            siloScheduleOutputBuilder.append(schedulerService.printAllSchedules());
        }
        else {
        	siloScheduleOutputBuilder.append(schedulerService.printSchedule(schedulerService.getScheduler(systemSiloID)));

        }
        // Insert the silo schedule output before the closing border of the global schedule table.
        outputBuilder.insert(outputBuilder.lastIndexOf("+------------------------------------------------------------------------+------------------------+--------------+--------------------------------------------------------------+\n"),
        		siloScheduleOutputBuilder.toString());
        return outputBuilder.toString();   
    }
}
