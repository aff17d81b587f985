package com.belbeno.nexpose.nsc;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.Constants;
import com.belbeno.scheduler.HourlyRepeater;
import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.Schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Represents the job for back filling all available asset from EA downloads and integrating them into the database.
 */
public class IntegrateEAAgentAssetBackFillJob implements IJob
{
	/**
	 * Protected so subclasses such as the resume job share this schedule.
	 */
	protected Schedule m_schedule;

	/**
	 * Default constructor.
	 */
	public IntegrateEAAgentAssetBackFillJob()
	{
		// The schedule is computed once here, so its start and end are relative to when this
		// object is built.
		buildSchedule();
	}

	@Override
	public String getDisplayName()
	{
		return "ea-agent-asset-download-backfill";
	}

	@Override
	public Schedule getSchedule()
	{
		return m_schedule;
	}

	@Override
	public String getUniqueID()
	{
		return "ea-agent-asset-integration-backfill";
	}

	/**
	 * Builds the job schedule from now
	 */
	private void buildSchedule()
	{
		// First invocation will be now plus 1 minute.
		Calendar startCal = new GregorianCalendar();
		startCal.add(Calendar.MINUTE, 1);

		Calendar endCal = new GregorianCalendar();
		// Unlike the repeat job, which passes no end, this schedule ends one hour after
		// construction.
		endCal.add(Calendar.HOUR_OF_DAY, 1);

		LoggerConstants.DEFAULT_LOGGER.info("Agent download job without repeat scheduled at {}", startCal.toInstant());

		HourlyRepeater repeater = new HourlyRepeater(startCal, endCal, Constants.EA_ASSET_DOWNLOAD_INTERVAL_HOURS);
		repeater.setEnabled(true);
		m_schedule = new Schedule(repeater);
	}
}
