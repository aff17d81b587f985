package com.belbeno.nex.domain.calendar;

import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.List;

/**
 * Reads and saves the calendar preferences of the request's user.
 */
public class CalendarService extends DatabaseRepository<CalendarService>
{
	@Override
	protected CalendarService self()
	{
		return this;
	}

	/**
	 * @return The user's saved preferences, or {@code null} when the user saved none.
	 */
	public CalendarPreferences getCalendarPreferences()
	{
		List<CalendarPreferences> preferences = m_queryExecutor.query(getSQL("q_getCalendarPreferences"),
			Parameters.params().set("userID", m_userIDProvider.getID().getID()),
			(rs, rowNum) -> new CalendarPreferences(rs.getBoolean("scans_visible"), rs.getBoolean("blackouts_visible"),
				rs.getBoolean("reports_visible"), rs.getBoolean("backups_visible"), rs.getBoolean("maintenance_visible"),
				rs.getBoolean("warehouse_visible"), rs.getBoolean("template_visible"), rs.getBoolean("collapse_events"),
				rs.getBoolean("event_overlap")));
		return preferences.isEmpty() ? null : preferences.get(0);
	}

	/**
	 * Saves the preferences of the user, in place of any that the user saved before.
	 */
	public void save(CalendarPreferences preferences)
	{
		Parameters parameters = Parameters.params().set("userID", m_userIDProvider.getID().getID())
			.set("scansVisible", preferences.isScansVisible())
			.set("blackoutsVisible", preferences.isBlackoutsVisible())
			.set("reportsVisible", preferences.isReportsVisible())
			.set("backupsVisible", preferences.isBackupsVisible())
			.set("maintenanceVisible", preferences.isMaintenanceVisible())
			.set("warehouseVisible", preferences.isWarehouseVisible())
			.set("templateVisible", preferences.isTemplateVisible())
			.set("collapseEvents", preferences.shouldCollapseEvents())
			.set("eventOverlap", preferences.shouldEventOverlap());
		m_queryExecutor.update(getSQL("q_deleteCalendarPreferences"), parameters);
		m_queryExecutor.update(getSQL("q_insertCalendarPreferences"), parameters);
	}
}
