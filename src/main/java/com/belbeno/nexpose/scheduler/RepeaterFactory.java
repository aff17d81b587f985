/*
 * Maps each repeat unit to a constructor for the matching Repeater, so a caller picks a constant
 * and calls buildRepeater with the start, end and interval. Each constant stores a lambda that
 * implements IRepeaterInitializer, and buildRepeater simply forwards to it.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.contracts.Contracts;
import com.belbeno.scheduler.DailyRepeater;
import com.belbeno.scheduler.HourlyRepeater;
import com.belbeno.scheduler.MonthlyRepeater;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.SecondRepeater;
import com.belbeno.scheduler.WeeklyRepeater;

import java.util.Calendar;

public enum RepeaterFactory {
	SECONDS((startTime, endTime, repeatIntervalInSeconds) -> new SecondRepeater(startTime, endTime, repeatIntervalInSeconds)),
	HOURLY((startTime, endTime, repeatIntervalInSeconds) -> new HourlyRepeater(startTime, endTime, repeatIntervalInSeconds)),
	DAILY((startTime, endTime, repeatIntervalInSeconds) -> new DailyRepeater(startTime, endTime, repeatIntervalInSeconds)),
	WEEKLY((startTime, endTime, repeatIntervalInSeconds) -> new WeeklyRepeater(startTime, endTime, repeatIntervalInSeconds)),
	/**
	 * Both monthly kinds ignore endTime; the boolean tells MonthlyRepeater to repeat by date
	 * (true, MONTHLY_DATE) or by day (false, MONTHLY_DAY).
	 */
	MONTHLY_DAY((startTime, endTime, repeatIntervalInSeconds) -> new MonthlyRepeater(startTime, repeatIntervalInSeconds, false)),
	MONTHLY_DATE((startTime, endTime, repeatIntervalInSeconds) -> new MonthlyRepeater(startTime, repeatIntervalInSeconds, true));

	private IRepeaterInitializer m_initializer;
	
	public Repeater buildRepeater(Calendar startTime, Calendar endTime, int repeatIntervalInSeconds) {
		return m_initializer.newInstance(startTime, endTime, repeatIntervalInSeconds);
	}
	
	/**
	 * Runs once per constant when the enum is loaded, storing that constant's lambda.
	 */
	private RepeaterFactory(IRepeaterInitializer initializer) {
		m_initializer = Contracts.nonNullValue(initializer, "initializer");
	}
	
	private interface IRepeaterInitializer {
		Repeater newInstance(Calendar startTime, Calendar endTime, int repeatIntervalInSeconds);
	}
}
