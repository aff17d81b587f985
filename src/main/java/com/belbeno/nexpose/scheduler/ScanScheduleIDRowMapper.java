package com.belbeno.nexpose.scheduler;

import com.belbeno.spring.jdbc.mapper.identity.TypeSafeIntegerIDRowMapper;

/**
 * Maps the sched_id column to a ScanScheduleID.
 */

public class ScanScheduleIDRowMapper extends TypeSafeIntegerIDRowMapper<ScanScheduleID>
{
	public ScanScheduleIDRowMapper()
	{
		// This name must match the column name in the mapped query results.
		super("sched_id");
	}

	/**
	 * Builds the ScanScheduleID for the given sched_id value.
	 * 
	 * @param scheduleID - The integer value of the sched_id column.
	 * @return ScanScheduleID 
	 */
	@Override
	protected ScanScheduleID newInstance(final Integer scheduleID)
	{
		// Called once per row with that column's integer value.
		return new ScanScheduleID(scheduleID);
	}
}
