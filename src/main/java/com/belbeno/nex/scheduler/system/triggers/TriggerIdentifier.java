package com.belbeno.nex.scheduler.system.triggers;

import com.belbeno.scheduler.ScheduleType;

/**
 * Names the kinds of system job triggers as the user interface and the API do.
 */
public final class TriggerIdentifier
{
	private TriggerIdentifier()
	{
	}

	/**
	 * @return The name of the trigger's schedule type, such as "daily" or "monthly-date"; "undefined" for a
	 *         trigger that repeats by seconds.
	 */
	public static String userInterfaceName(AbstractQuartzTrigger trigger)
	{
		return ScheduleType.parseCode(trigger.getRepeater().getScheduleType()).getParseString();
	}
}
