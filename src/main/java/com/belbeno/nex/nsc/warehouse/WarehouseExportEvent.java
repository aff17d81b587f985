package com.belbeno.nex.nsc.warehouse;

import java.time.Duration;
import java.time.Instant;

/**
 * The outcome of one run of the data warehouse export: when it ran, whether it succeeded and how long it
 * took.
 */
public class WarehouseExportEvent
{
	/**
	 * Whether an export succeeded.
	 */
	public enum WarehouseExportEventStatus
	{
		SUCCESS,
		FAIL
	}

	private final Instant m_date;
	private final WarehouseExportEventStatus m_status;
	private final Duration m_duration;

	public WarehouseExportEvent(Instant date, WarehouseExportEventStatus status, Duration duration)
	{
		m_date = date;
		m_status = status;
		m_duration = duration;
	}

	public Instant getDate()
	{
		return m_date;
	}

	public WarehouseExportEventStatus getStatus()
	{
		return m_status;
	}

	public Duration getDuration()
	{
		return m_duration;
	}
}
