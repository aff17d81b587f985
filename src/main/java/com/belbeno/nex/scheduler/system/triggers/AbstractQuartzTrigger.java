package com.belbeno.nex.scheduler.system.triggers;

import com.belbeno.scheduler.Repeater;

import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.quartz.DateBuilder.IntervalUnit;

/**
 * A repeating Quartz trigger of a system job (a backup or a database maintenance), which fires as its
 * repeater runs.
 */
public abstract class AbstractQuartzTrigger extends com.belbeno.scheduler.AbstractQuartzTrigger
{
	private static final long serialVersionUID = 1L;

	protected AbstractQuartzTrigger(String name, String group, ZonedDateTime start, IntervalUnit unit, int interval,
		Repeater repeater)
	{
		super(name, group, GregorianCalendar.from(start), null, unit, interval, repeater);
	}

	/**
	 * A start in the past does not fire at once: the first run is the repeater's next run from now.
	 */
	@Override
	public Date computeFirstFireTime(org.quartz.Calendar calendar)
	{
		setNextFireTime(getFireTimeAfter(new Date()));
		return getNextFireTime();
	}

	/**
	 * @return The first run after the given time, in its zone, or null if there is none.
	 */
	public ZonedDateTime getNextRunTime(ZonedDateTime after)
	{
		Calendar next = getRepeater().getNextRunTime(GregorianCalendar.from(after));
		return next == null ? null : ZonedDateTime.ofInstant(next.toInstant(), after.getZone());
	}
}
