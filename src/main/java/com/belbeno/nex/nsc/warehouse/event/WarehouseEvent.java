package com.belbeno.nex.nsc.warehouse.event;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.warehouse.WarehouseExportEvent;

/**
 * Tells the subscribers of the event bus that a data warehouse export of a silo ended.
 */
public class WarehouseEvent
{
	private final SiloID m_siloID;
	private final WarehouseExportEvent m_payload;

	public WarehouseEvent(SiloID siloID, WarehouseExportEvent payload)
	{
		m_siloID = siloID;
		m_payload = payload;
	}

	public SiloID getSiloID()
	{
		return m_siloID;
	}

	/**
	 * @return The outcome of the export.
	 */
	public WarehouseExportEvent getPayload()
	{
		return m_payload;
	}
}
