package com.belbeno.nex.system.repo.types;

import java.util.Calendar;
import java.util.Locale;

/**
 * A length of time, as a quantity of a unit: day, week, month or year.
 */
public class Interval
{
	private final int m_quantity;
	private final String m_unit;

	/**
	 * @param unit "day", "week", "month" or "year".
	 * @throws IllegalArgumentException If the unit is none of those.
	 */
	public Interval(int quantity, String unit)
	{
		m_quantity = quantity;
		m_unit = unit == null ? "" : unit.trim().toLowerCase(Locale.ROOT);
		calendarField();
	}

	public int getQuantity()
	{
		return m_quantity;
	}

	/**
	 * @return The calendar field of the unit.
	 */
	int calendarField()
	{
		switch (m_unit)
		{
			case "day":
				return Calendar.DAY_OF_MONTH;
			case "week":
				return Calendar.WEEK_OF_YEAR;
			case "month":
				return Calendar.MONTH;
			case "year":
				return Calendar.YEAR;
			default:
				throw new IllegalArgumentException("Unknown interval unit: " + m_unit);
		}
	}

	/**
	 * @return The interval as PostgreSQL reads it, such as "1 day".
	 */
	@Override
	public String toString()
	{
		return m_quantity + " " + m_unit;
	}
}
