package com.belbeno.nex.scheduler.system.dao;

/**
 * The details of the scheduled database backup.
 */
public class BackupDetails implements ISystemJobDetails
{
	/** The ID of the console's one backup schedule. */
	private static final String SCHEDULE_ID = "backup";

	private final Boolean m_platformIndependent;
	private final String m_description;
	private final boolean m_pauseLocalScans;
	private final int m_cancellationWindow;

	/**
	 * @param platformIndependent Whether the backup can be restored on another platform.
	 */
	public BackupDetails(Boolean platformIndependent, String description, boolean pauseLocalScans, int cancellationWindow)
	{
		m_platformIndependent = platformIndependent;
		m_description = description;
		m_pauseLocalScans = pauseLocalScans;
		m_cancellationWindow = cancellationWindow;
	}

	public String getScheduleID()
	{
		return SCHEDULE_ID;
	}

	@Override
	public String getName()
	{
		return "Backup";
	}

	public Boolean isPlatformIndependent()
	{
		return m_platformIndependent;
	}

	public String getDescription()
	{
		return m_description;
	}

	@Override
	public boolean shouldPauseLocalScans()
	{
		return m_pauseLocalScans;
	}

	@Override
	public int getCancellationWindow()
	{
		return m_cancellationWindow;
	}
}
