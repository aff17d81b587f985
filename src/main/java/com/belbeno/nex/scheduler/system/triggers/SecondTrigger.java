package com.belbeno.nex.scheduler.system.triggers;

import com.belbeno.scheduler.SecondRepeater;

import java.time.ZonedDateTime;
import java.util.GregorianCalendar;

import org.quartz.DateBuilder.IntervalUnit;

/**
 * Fires every interval seconds from its start.
 */
public class SecondTrigger extends AbstractQuartzTrigger
{
	private static final long serialVersionUID = 1L;

	public SecondTrigger(String name, String group, ZonedDateTime start, int interval)
	{
		super(name, group, start, IntervalUnit.SECOND, interval, new SecondRepeater(GregorianCalendar.from(start), interval));
	}
}
