package com.belbeno.nex.system.repo.types;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A period of time, from a start date to an end date, divided into intervals.
 */
public class Duration
{
	/** The form of the dates that requests give. */
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private final Date m_startDate;
	private final Date m_endDate;
	private final Interval m_interval;

	public Duration(Date startDate, Date endDate, Interval interval)
	{
		m_startDate = startDate;
		m_endDate = endDate;
		m_interval = interval;
	}

	public Date getStartDate()
	{
		return m_startDate;
	}

	public Date getEndDate()
	{
		return m_endDate;
	}

	public Interval getInterval()
	{
		return m_interval;
	}

	/**
	 * @param date A date in the form yyyy-MM-dd, or {@code null}.
	 * @return The start of that day, or {@code null} when no date is given.
	 * @throws IllegalArgumentException If the date is not in that form.
	 */
	public static Date parseStartDate(String date)
	{
		return date == null || date.isEmpty() ? null : parse(date);
	}

	/**
	 * @param date A date in the form yyyy-MM-dd, or {@code null} for today.
	 * @return The end of that day.
	 * @throws IllegalArgumentException If the date is not in that form.
	 */
	public static Date parseEndDate(String date)
	{
		Calendar end = Calendar.getInstance();
		if (date != null && !date.isEmpty())
			end.setTime(parse(date));
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		end.set(Calendar.MILLISECOND, 999);
		return end.getTime();
	}

	/**
	 * @return The date one interval before the end date.
	 */
	public static Date calculateStartDate(Date endDate, Interval interval)
	{
		Calendar start = Calendar.getInstance();
		start.setTime(endDate);
		start.add(interval.calendarField(), -interval.getQuantity());
		return start.getTime();
	}

	private static Date parse(String date)
	{
		try
		{
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
			format.setLenient(false);
			return format.parse(date);
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("The date " + date + " is not in the form " + DATE_FORMAT + ".", e);
		}
	}
}
