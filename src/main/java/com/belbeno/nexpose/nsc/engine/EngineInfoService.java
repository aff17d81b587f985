package com.belbeno.nexpose.nsc.engine;

import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.engine.EngineNotFoundException;
import com.belbeno.nexpose.engine.IEngineInfo;
import com.belbeno.nexpose.engine.IEngineInfoService;
import com.belbeno.nexpose.engine.NotAnEngineException;
import com.belbeno.nexpose.nsc.NSEManager;
import com.belbeno.nexpose.nsc.NSEScanManager;
import com.belbeno.nexpose.nsc.scan.multiengine.ExecutiveScanManager;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.support.ISupportPackage;
import com.belbeno.updater.UpdateException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This class provides a simple facade for accessing the information about the
 * engines that have been configured with this console.
 */
public class EngineInfoService implements IEngineInfoService
{
	private NSEManager m_nseManager;
	/**
	 * getActiveScansForEngine iterates this map while holding its monitor. Code that changes the
	 * map needs the same monitor for that iteration to see a consistent view.
	 */
	private final Map<SiloScanID,ExecutiveScanManager> m_executiveScanManagers;
	
	public EngineInfoService(NSEManager nseManager, Map<SiloScanID,ExecutiveScanManager> executiveScanManagers) 
	{
		// Both dependencies are required. A null argument fails construction with
		// NullPointerException instead of failing later on first use.
		Objects.requireNonNull(nseManager);
		Objects.requireNonNull(executiveScanManagers);
		this.m_nseManager = nseManager;
		this.m_executiveScanManagers = executiveScanManagers;
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.engine.IEngineInfoService#getEngineIDs()
	 */
	public Collection<EngineID> getEngineIDs()
	{
		return m_nseManager.getScanEngineIDs();
	}
	
	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.engine.IEngineInfoService#getOS(com.belbeno.nex.nsc.engine.EngineID)
	 */
	public String getOS(EngineID engineId) throws IOException, EngineNotFoundException, NotAnEngineException
	{
		return getEngineInfo(engineId).getOS();
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.engine.IEngineInfoService#getScanEngineStatus(com.belbeno.nex.nsc.engine.EngineID)
	 */
	public byte getScanEngineStatus(EngineID engineId) throws EngineNotFoundException, EngineNotFoundException, NotAnEngineException
	{
		return getEngineInfo(engineId).getScanEngineStatus();
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.engine.IEngineInfoService#updateScanEngineStatus(com.belbeno.nex.nsc.engine.EngineID)
	 */
	public byte updateScanEngineStatus(EngineID engineId) throws EngineNotFoundException, NotAnEngineException
	{
		return getEngineInfo(engineId).getScanEngineStatus(true);
	}
	
	public long getScanEngineLocalTime(EngineID engineId) throws IOException, EngineNotFoundException, NotAnEngineException
	{
		return getEngineInfo(engineId).getScanEngineLocalTime();
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.engine.IEngineInfoService#isHostedScanEngine(com.belbeno.nex.nsc.engine.EngineID)
	 */
	public boolean isHostedScanEngine(EngineID engineId) throws IOException, EngineNotFoundException, NotAnEngineException
	{
		return getEngineInfo(engineId).isHostedScanEngine();
	}
	
	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.engine.IEngineInfoService#getScanEngineName(com.belbeno.nex.nsc.engine.EngineID)
	 */
	public String getScanEngineName(EngineID engineId) throws EngineNotFoundException {
		// Needs only a scan manager, not engine information, so it never throws
		// NotAnEngineException. It still answers for managers whose getEngineInfo returns null.
		IScanManager scanManager = m_nseManager.getScanManager(engineId);
		if(null == scanManager) throw new EngineNotFoundException(engineId);
		return scanManager.getScanEngineName();
	}

	/**
	 * Retrieve a scan manager by its identifier.
	 *
	 * @param scanManager The identifier of the scan manager.
	 *
	 * @return The scan manager for the specified identifier.
	 *
	 * @throws java.io.IOException If the scan manager could not be
	 * retrieved.
	 */
	public IScanManager getScanManager( String scanManager ) throws java.io.IOException {
		return m_nseManager.getScanManager(scanManager);
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.engine.IEngineInfoService#getLastUpdateID(com.belbeno.nex.nsc.engine.EngineID)
	 */
	public long getLastUpdateID(EngineID engineId) throws UpdateException, IOException, EngineNotFoundException, NotAnEngineException
	{
		return getEngineInfo(engineId).getLastUpdateID();
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.engine.IEngineInfoService#getLastUpdateDate(com.belbeno.nex.nsc.engine.EngineID)
	 */
	public long getLastUpdateDate(EngineID engineId) throws UpdateException, IOException, EngineNotFoundException, NotAnEngineException
	{
		return getEngineInfo(engineId).getLastUpdateDate();
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.engine.IEngineInfoService#getSupport(com.belbeno.nex.nsc.engine.EngineID)
	 */
	public ISupportPackage getSupport(EngineID engineId) throws IOException, EngineNotFoundException, NotAnEngineException
	{
		return getEngineInfo(engineId).getSupport();
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.engine.IEngineInfoService#isLocalScanEngine(com.belbeno.nex.nsc.engine.EngineID)
	 */
	public boolean isLocalScanEngine(EngineID engineId) throws IOException, EngineNotFoundException {
		IScanManager scanManager = m_nseManager.getScanManager(engineId);
		if(null == scanManager) throw new EngineNotFoundException(engineId);
		// Any scan manager that is not an NSEScanManager counts as local.
		return !(scanManager instanceof NSEScanManager);
	}

	/**
	 * Shared lookup behind most accessors. It throws EngineNotFoundException when no scan manager
	 * is registered for the id. It throws NotAnEngineException when a manager exists but returns
	 * no engine info. It never returns null.
	 */
	IEngineInfo getEngineInfo(EngineID engineId) throws EngineNotFoundException, NotAnEngineException
	{
		IScanManager scanManager = m_nseManager.getScanManager(engineId);
		if(null == scanManager) throw new EngineNotFoundException(engineId);

		IEngineInfo engineInfo = scanManager.getEngineInfo();
		if(null == engineInfo) throw new NotAnEngineException(engineId, scanManager);
		
		return engineInfo;
	}

	/**
	 * This method provides a list of SiloScanIDs which are currently using the 
	 * given engineID.
	 *  
	 * @param engineID 
	 * A unique identifier for a scan engine.
	 * 
	 * @return Set<SiloScanID> An unmodifiable set of SiloScanIDs currently using the given engine
	 */
	@Override
	public Set<SiloScanID> getActiveScansForEngine(EngineID engineID)
	{
		// Matches are collected into a new set while the map lock is held. The set is returned
		// unmodifiable, so callers can iterate it without the lock. If no scan uses the engine,
		// the set is empty.
		Set<SiloScanID> scanIDsForEngine = new HashSet<SiloScanID>();
		synchronized(m_executiveScanManagers)
		{
			for( SiloScanID siloScanID : m_executiveScanManagers.keySet() )
			{
				if( m_executiveScanManagers.get(siloScanID).getScanEngineIDs().contains(engineID))
				{
					scanIDsForEngine.add(siloScanID);
				}
			}
		}
		return Collections.<SiloScanID>unmodifiableSet(scanIDsForEngine);
	}
	
	/**
	 * This method retrieves the statistics for a specific scan, on a specific engine.
	 *  
	 *  @param engineID 
	 *   A unique identifier for a scan engine.
	 *   
	 *  @param siloScanID 
	 *   A unique identifier for a scan.
	 *
	 *  @throws EngineNotFoundException
	 *  	If no scan manager exists for the engine.
	 *  @throws NotAnEngineException
	 *  	If the scan manager for the engine provides no engine information.
	 *  
	 *  @return ScanStatistics
	 *  	The statistics for the specific scan on the given engine, or null if
	 *  	the scan has no sub-scan on that engine.
	 */
	@Override
	public ScanStatistics getScanStatisticsForEngine(EngineID engineID, SiloScanID siloScanID) 
			throws IOException, EngineNotFoundException, NotAnEngineException
	{
		// An unknown scan, or one with no sub-scan on this engine, gives null rather than an
		// exception. The engine is looked up only after a sub-scan is found, so the engine
		// exceptions arise only in that case.
		ExecutiveScanManager executiveScanManager = m_executiveScanManagers.get(siloScanID);
		if( null != executiveScanManager )
		{
			ScanID subScanID = executiveScanManager.getSubScanIDForEngine(engineID);
			if( null != subScanID )
			{
				IEngineInfo engineInfo = getEngineInfo( engineID );
				return engineInfo.getEngineScanStatistics( subScanID );
			}
		}
		
		return null;
	}

}
