package com.belbeno.nex.nsc.engine;

import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineRepository;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the scan engines of the console, global and of the silo, as the API shows them: with their
 * versions, their last refresh and update, and the pools that they belong to.
 */
public class EngineService
{
	private ScanEngineService m_scanEngineService;
	private ScanEngineRepository m_scanEngineRepository;

	public void setScanEngineService(ScanEngineService scanEngineService)
	{
		m_scanEngineService = scanEngineService;
	}

	public void setScanEngineRepository(ScanEngineRepository scanEngineRepository)
	{
		m_scanEngineRepository = scanEngineRepository;
	}

	/**
	 * @throws IllegalStateException When the engines can't be read.
	 */
	public List<Engine> getEngines()
	{
		List<Engine> engines = new ArrayList<>();
		try
		{
			for (ScanEngine engine : m_scanEngineService.getScanEngines())
				engines.add(toEngine(engine));
		}
		catch (ScanEngineServiceException e)
		{
			throw new IllegalStateException("Unable to read the scan engines.", e);
		}
		return engines;
	}

	/**
	 * @return The engine, or null when there is none with the ID.
	 */
	public Engine getEngine(EngineID engineID)
	{
		ScanEngine engine = m_scanEngineService.getScanEngine(engineID);
		return engine == null ? null : toEngine(engine);
	}

	private Engine toEngine(ScanEngine engine)
	{
		return new Engine(engine.getEngineID(), engine.getName(), engine.getAddress(), engine.getPort(),
			engine.getEngineDisplayVersion(), engine.getEngineContentUpdateData(), date(engine.getLastRefreshTime()),
			date(engine.getLastUpdateDate()), m_scanEngineRepository.getAssociatedScanEnginePools(engine.getEngineID()));
	}

	private static String date(long time)
	{
		return time <= 0 ? null : new Date(time).toString();
	}
}
