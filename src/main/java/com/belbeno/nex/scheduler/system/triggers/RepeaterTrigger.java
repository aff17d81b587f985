package com.belbeno.nex.scheduler.system.triggers;

import com.belbeno.scheduler.ScheduleType;

import java.time.ZonedDateTime;
import java.util.GregorianCalendar;

import org.quartz.DateBuilder.IntervalUnit;

/**
 * Fires every interval hours, days, weeks or months from its start, as the repeater of its schedule type
 * runs: a monthly-date trigger on the start's date of the month, a monthly-day trigger on its weekday of
 * the month.
 */
public class RepeaterTrigger extends AbstractQuartzTrigger
{
	private static final long serialVersionUID = 1L;

	/**
	 * @throws IllegalStateException For an undefined schedule type.
	 */
	public RepeaterTrigger(String name, String group, ZonedDateTime start, ScheduleType type, int interval)
	{
		super(name, group, start, unitOf(type), interval, type.getRepeater(GregorianCalendar.from(start), null, interval));
	}

	private static IntervalUnit unitOf(ScheduleType type)
	{
		switch (type)
		{
			case HOURLY:
				return IntervalUnit.HOUR;
			case DAILY:
				return IntervalUnit.DAY;
			case WEEKLY:
				return IntervalUnit.WEEK;
			default:
				return IntervalUnit.MONTH;
		}
	}
}
