package com.belbeno.nex.domain.calendar;

/**
 * A user's choice of what the schedule calendar shows and how: each kind of event, whether
 * events of a day collapse, and whether they may overlap. By default every kind shows, and
 * events neither collapse nor overlap.
 */
public class CalendarPreferences
{
	private final boolean m_scansVisible;
	private final boolean m_blackoutsVisible;
	private final boolean m_reportsVisible;
	private final boolean m_backupsVisible;
	private final boolean m_maintenanceVisible;
	private final boolean m_warehouseVisible;
	private final boolean m_templateVisible;
	private final boolean m_collapseEvents;
	private final boolean m_eventOverlap;

	public CalendarPreferences()
	{
		this(true, true, true, true, true, true, true, false, false);
	}

	public CalendarPreferences(boolean scansVisible, boolean blackoutsVisible, boolean reportsVisible, boolean backupsVisible,
		boolean maintenanceVisible, boolean warehouseVisible, boolean templateVisible, boolean collapseEvents, boolean eventOverlap)
	{
		m_scansVisible = scansVisible;
		m_blackoutsVisible = blackoutsVisible;
		m_reportsVisible = reportsVisible;
		m_backupsVisible = backupsVisible;
		m_maintenanceVisible = maintenanceVisible;
		m_warehouseVisible = warehouseVisible;
		m_templateVisible = templateVisible;
		m_collapseEvents = collapseEvents;
		m_eventOverlap = eventOverlap;
	}

	public boolean isScansVisible()
	{
		return m_scansVisible;
	}

	public boolean isBlackoutsVisible()
	{
		return m_blackoutsVisible;
	}

	public boolean isReportsVisible()
	{
		return m_reportsVisible;
	}

	public boolean isBackupsVisible()
	{
		return m_backupsVisible;
	}

	public boolean isMaintenanceVisible()
	{
		return m_maintenanceVisible;
	}

	public boolean isWarehouseVisible()
	{
		return m_warehouseVisible;
	}

	public boolean isTemplateVisible()
	{
		return m_templateVisible;
	}

	public boolean shouldCollapseEvents()
	{
		return m_collapseEvents;
	}

	public boolean shouldEventOverlap()
	{
		return m_eventOverlap;
	}
}
