package com.belbeno.nex.nsc.scan;

import com.belbeno.ingestor.DataOrigin;
import com.belbeno.ingestor.IDataOriginFactory;
import com.belbeno.nex.nsc.engine.ScanEngineHistoryID;

import java.util.Date;

/**
 * Creates the {@link DataOrigin}s of the data that a scan engine produced: their type is "SCAN" and their
 * event is the scan engine history entry.
 */
public class ScanDataOriginFactory implements IDataOriginFactory
{
	private final ScanEngineHistoryID m_scanEngineHistoryID;

	public ScanDataOriginFactory(ScanEngineHistoryID scanEngineHistoryID)
	{
		m_scanEngineHistoryID = scanEngineHistoryID;
	}

	@Override
	public DataOrigin newInstance(Date time)
	{
		return new DataOrigin(m_scanEngineHistoryID.getID(), "SCAN", null, time);
	}
}
