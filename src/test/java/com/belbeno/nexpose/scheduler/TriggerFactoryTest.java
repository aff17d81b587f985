package com.belbeno.nexpose.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Trigger;

/**
 * A stored repeating schedule rebuilt as a scheduler trigger fires once per its own interval unit.
 */
class TriggerFactoryTest
{
	private static Calendar at(int year, int month, int day, int hour)
	{
		return new GregorianCalendar(year, month, day, hour, 0, 0);
	}

	private static Date time(int year, int month, int day, int hour)
	{
		return at(year, month, day, hour).getTime();
	}

	private static Date nextFire(TriggerFactory unit, int every, Calendar after)
	{
		Calendar start = at(2026, Calendar.JANUARY, 5, 9);
		Trigger trigger = unit.buildTrigger("12", "3", start, at(2026, Calendar.JANUARY, 6, 9), start, every);
		assertEquals(new JobKey("3", "12"), trigger.getJobKey());
		return trigger.getFireTimeAfter(after.getTime());
	}

	@Test
	void firesEveryIntervalOfItsUnitAfterTheStart()
	{
		Calendar after = at(2026, Calendar.JANUARY, 5, 10);
		assertEquals(time(2026, Calendar.JANUARY, 5, 11), nextFire(TriggerFactory.HOURLY, 2, after));
		assertEquals(time(2026, Calendar.JANUARY, 7, 9), nextFire(TriggerFactory.DAILY, 2, after));
		assertEquals(time(2026, Calendar.JANUARY, 19, 9), nextFire(TriggerFactory.WEEKLY, 2, after));
		assertEquals(time(2026, Calendar.MARCH, 5, 9), nextFire(TriggerFactory.MONTHLY_DATE, 2, after));
	}
}
