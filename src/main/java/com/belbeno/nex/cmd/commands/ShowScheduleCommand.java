package com.belbeno.nex.cmd.commands;

import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.scheduler.Scheduler;

import java.util.Map;

/**
 * Shows the global schedule of the scheduler.
 */
public class ShowScheduleCommand extends ConsoleCommand
{
	private final Scheduler m_scheduler;

	public ShowScheduleCommand(Scheduler scheduler)
	{
		super("^\\s*(?:show)?\\s*schedule\\s*$", "[show] schedule", "Show the scheduled tasks.");
		m_scheduler = scheduler;
	}

	@Override
	public String execute(Map<String, String> params)
	{
		return m_scheduler.printSchedule();
	}
}
