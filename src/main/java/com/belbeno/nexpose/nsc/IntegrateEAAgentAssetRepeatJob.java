package com.belbeno.nexpose.nsc;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.Constants;
import com.belbeno.scheduler.HourlyRepeater;
import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.Schedule;

import java.time.Instant;
import java.util.Calendar;

/**
 * Represents the job for downloading EA files and integrating them into the database.
 */
public class IntegrateEAAgentAssetRepeatJob implements IJob
{
	private Schedule m_schedule;

	/**
	 * Initializes the job for the first time, based on the first invocation {@link Instant}.
	 * @param firstInstant  The format of this Instant object is the standard Unix/Java Time.
	 */
	public IntegrateEAAgentAssetRepeatJob(Instant firstInstant)
	{
		// firstInstant must be non-null, because toEpochMilli() is called on it while the schedule
		// is built.
		buildSchedule(firstInstant);
	}

	@Override
	public String getDisplayName()
	{
		return "ea-agent-asset-download-repeat";
	}

	@Override
	public Schedule getSchedule()
	{
		return m_schedule;
	}

	@Override
	public String getUniqueID()
	{
		return "ea-agent-asset-integration-repeat";
	}

	/**
	 * Builds the job schedule from a given start instant.
	 */
	private void buildSchedule(Instant firstInstant)
	{
		LoggerConstants.DEFAULT_LOGGER.info("Agent download job with repeat scheduled at {}", firstInstant);

		Calendar startCal = Calendar.getInstance();
		// Only the millisecond value carries over; the time zone and locale come from
		// Calendar.getInstance().
		startCal.setTimeInMillis(firstInstant.toEpochMilli());

		// No end calendar is given here, unlike the back-fill job's one-hour bound.
		HourlyRepeater repeater = new HourlyRepeater(startCal, null, Constants.EA_ASSET_DOWNLOAD_INTERVAL_HOURS);
		repeater.setEnabled(true);
		m_schedule = new Schedule(repeater);
	}
}
