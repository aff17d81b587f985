/*
 * Records which kinds of events a calendar view shows (scans, blackouts, reports, backups,
 * maintenance, warehouse and template), plus whether events collapse or overlap. Each flag maps to
 * a camelCase JSON field through its getter. The setters carry no annotation, and Jackson pairs
 * them with those getters by name. toString lists every flag with a readable label.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

public class CalendarPreferenceResource extends Resource
{
	public CalendarPreferenceResource()
	{
		super();
	}

	/**
	 * Primitive flags start false, so any flag missing from the JSON body stays false rather than
	 * null.
	 */
	private boolean m_scansVisible;
	private boolean m_blackoutsVisible;
	private boolean m_reportsVisible;
	private boolean m_backupsVisible;
	private boolean m_maintenanceVisible;
	private boolean m_warehouseVisible;
	private boolean m_templateVisible;
	private boolean m_collapseEvents;
	private boolean m_eventOverlap;

	/**
	 * The annotation pins the key to scansVisible, which also matches the name Jackson would
	 * derive from getScansVisible.
	 */
	@JsonProperty("scansVisible")
	public boolean getScansVisible()
	{
		return m_scansVisible;
	}

	public void setScansVisible(boolean scansVisible)
	{
		m_scansVisible = scansVisible;
	}

	@JsonProperty("blackoutsVisible")
	public boolean getBlackoutsVisible()
	{
		return m_blackoutsVisible;
	}

	public void setBlackoutsVisible(boolean blackoutsVisible)
	{
		m_blackoutsVisible = blackoutsVisible;
	}

	@JsonProperty("reportsVisible")
	public boolean getReportsVisible()
	{
		return m_reportsVisible;
	}

	public void setReportsVisible(boolean reportsVisible)
	{
		m_reportsVisible = reportsVisible;
	}

	@JsonProperty("backupsVisible")
	public boolean getBackupsVisible()
	{
		return m_backupsVisible;
	}

	public void setBackupsVisible(boolean backupsVisible)
	{
		m_backupsVisible = backupsVisible;
	}

	@JsonProperty("maintenanceVisible")
	public boolean getMaintenanceVisible() {
		return m_maintenanceVisible;
	}

	public void setMaintenanceVisible(boolean maintenanceVisible) {
		m_maintenanceVisible = maintenanceVisible;
	}

	@JsonProperty("warehouseVisible")
	public boolean getWarehouseVisible() {
		return m_warehouseVisible;
	}

	public void setWarehouseVisible(boolean warehouseVisible) {
		m_warehouseVisible = warehouseVisible;
	}

	@JsonProperty("templateVisible")
	public boolean getTemplateVisible() {
		return m_templateVisible;
	}

	public void setTemplateVisible(boolean templateVisible) {
		m_templateVisible = templateVisible;
	}

	@JsonProperty("collapseEvents")
	public boolean getCollapseEvents() {
		return m_collapseEvents;
	}

	public void setCollapseEvents(boolean collapseEvents) {
		m_collapseEvents = collapseEvents;
	}

	@JsonProperty("eventOverlap")
	public boolean getEventOverlap() {
		return m_eventOverlap;
	}

	public void setEventOverlap(boolean eventOverlap) {
		m_eventOverlap = eventOverlap;
	}

	/**
	 * Uses Guava's MoreObjects helper, giving output such as
	 * CalendarPreferenceResource{Scans=true, Blackouts=false, ...}. The labels differ from the
	 * JSON keys, e.g. Collapse Events versus collapseEvents.
	 */
	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this)
				.add("Scans", m_scansVisible)
				.add("Blackouts", m_blackoutsVisible)
				.add("Reports", m_reportsVisible)
				.add("Backups", m_backupsVisible)
				.add("Maintenance", m_maintenanceVisible)
				.add("Warehouse", m_warehouseVisible)
				.add("Template", m_templateVisible)
				.add("Collapse Events", m_collapseEvents)
				.add("Event Overlap", m_eventOverlap)
				.toString();
	}
}
