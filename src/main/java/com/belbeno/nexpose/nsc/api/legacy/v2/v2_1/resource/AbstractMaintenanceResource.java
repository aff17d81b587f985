/*
 * Holds the schedule settings shared by maintenance-type resources, with each value mapped to a
 * snake_case JSON field by Jackson annotations on its accessors. Subclasses add their own fields
 * on top. Jackson reads and writes the inherited properties through these getters and setters,
 * which only store and return values.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class AbstractMaintenanceResource
{
	/**
	 * Boxed, so it stays null when enabled is absent from the JSON, unlike the primitive fields
	 * below.
	 */
	private Boolean m_enabled;

	private Long m_startDate;
	private Long m_nextRunDate;
	private int m_cancellationWindow;
	private RepeatScanSettingsResource m_repeatMaintenanceSettings;
	/**
	 * Starts true, so a payload that omits pause_local_scans leaves this flag on.
	 */
	private boolean m_pauseLocalScans = true;

	@JsonProperty("enabled")
	public Boolean isEnabled()
	{
		return m_enabled;
	}

	@JsonProperty("enabled")
	public void setEnabled(Boolean enabled)
	{
		m_enabled = enabled;
	}

	@JsonProperty("start_date")
	public Long getStartDate()
	{
		return m_startDate;
	}

	@JsonProperty("start_date")
	public void setStartDate(Long startDate)
	{
		m_startDate = startDate;
	}

	@JsonProperty("repeat_type")
	public RepeatScanSettingsResource getRepeatMaintenanceSettings()
	{
		return m_repeatMaintenanceSettings;
	}

	/**
	 * The getter and setter have different names, and the shared repeat_type annotation is what
	 * joins them into one JSON property.
	 */
	@JsonProperty("repeat_type")
	public void setRepeatScanSettings(RepeatScanSettingsResource repeatMaintenanceSettings)
	{
		m_repeatMaintenanceSettings = repeatMaintenanceSettings;
	}

	@JsonProperty("next_run_date")
	public Long getNextRunDate()
	{
		return m_nextRunDate;
	}

	@JsonProperty(value = "next_run_date", required = false)
	public void setNextRunDate(Long nextRunDate)
	{
		m_nextRunDate = nextRunDate;
	}

	@JsonProperty("pause_local_scans")
	public boolean getPauseLocalScans()
	{
		return m_pauseLocalScans;
	}

	@JsonProperty("pause_local_scans")
	public void setPauseLocalScans(boolean pauseLocalScans)
	{
		m_pauseLocalScans = pauseLocalScans;
	}

	@JsonProperty("cancellation_window")
	public int getCancellationWindow() { return m_cancellationWindow; }

	@JsonProperty("cancellation_window")
	public void setCancellationWindow(int cancellationWindow)
	{
		m_cancellationWindow = cancellationWindow;
	}
}
