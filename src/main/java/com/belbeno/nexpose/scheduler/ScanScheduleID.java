package com.belbeno.nexpose.scheduler;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

public class ScanScheduleID extends TypeSafeIntegerID
{
	private Integer m_scheduleID;

	/**
	 * Both fields must get the same value, or getScheduleID and the base-class ID would disagree.
	 */
	public ScanScheduleID(final Integer scheduleID)
	{
		m_scheduleID = scheduleID;
		// Also assign this ID to the configured 'ID' in the base class.
		m_id = scheduleID;
	}

	public Integer getScheduleID()
	{
		return m_scheduleID;
	}

	/**
	 * Overrides the default toString of the basic ID passing back the actual
	 * unique identifying id of the scheduleID.
	 */
	@Override
	public String toString()
	{
		// Throws NullPointerException if the ID was built from null.
		return this.getScheduleID().toString();
	}
}
