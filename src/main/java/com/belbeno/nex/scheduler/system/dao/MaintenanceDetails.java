package com.belbeno.nex.scheduler.system.dao;

/**
 * The details of the scheduled database maintenance: which tasks it performs.
 */
public class MaintenanceDetails implements ISystemJobDetails
{
	/** The ID of the console's one maintenance schedule. */
	private static final String SCHEDULE_ID = "maintenance";

	private final Boolean m_compression;
	private final Boolean m_reindex;
	private final Boolean m_cleanup;
	private final boolean m_pauseLocalScans;
	private final int m_cancellationWindow;

	public MaintenanceDetails(Boolean compression, Boolean reindex, Boolean cleanup, boolean pauseLocalScans, int cancellationWindow)
	{
		m_compression = compression;
		m_reindex = reindex;
		m_cleanup = cleanup;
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
		return "Maintenance";
	}

	public Boolean performCompression()
	{
		return m_compression;
	}

	public Boolean performReindex()
	{
		return m_reindex;
	}

	public Boolean performCleanup()
	{
		return m_cleanup;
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
