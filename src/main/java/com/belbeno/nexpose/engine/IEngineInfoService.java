package com.belbeno.nexpose.engine;

import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.support.ISupportPackage;
import com.belbeno.updater.UpdateException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * A service for getting information about a scan engine and delivering that
 * information to the user of the service.
 */
public interface IEngineInfoService {
    /**
     * Get a collection of all the available EngineIDs in the silo.
     *
     * @return the engine IDs
     */
    public Collection<EngineID> getEngineIDs();

    /**
     * Retrieve the OS identifier for the engine
     *
     * @param engineID
     * @return the OS identifier
     * @throws IOException
     * @throws EngineNotFoundException
     * @throws NotAnEngineException
     */
    public String getOS(EngineID engineID) throws IOException, EngineNotFoundException, NotAnEngineException;

    /**
     * Retrieve the engine status for the engine, without contacting the engine.
     *
     * @param engineID
     * @return the status code
     * @throws EngineNotFoundException
     * @throws NotAnEngineException
     */
    public byte getScanEngineStatus(EngineID engineID) throws EngineNotFoundException, NotAnEngineException;

    /**
     * Retrieve the local time of the engine
     *
     * @param engineID
     * @return The local time of the engine
     * @throws IOException
     * @throws EngineNotFoundException
     * @throws NotAnEngineException
     */
    public long getScanEngineLocalTime(EngineID engineID) throws IOException, EngineNotFoundException, NotAnEngineException;

    /**
     * Retrieve whether the engine is hosted
     *
     * @param engineID
     * @return True if the engine is hosted
     * @throws IOException
     * @throws EngineNotFoundException
     * @throws NotAnEngineException
     */
    public boolean isHostedScanEngine(EngineID engineID) throws IOException, EngineNotFoundException, NotAnEngineException;

    /**
     * Retrieve whether the engine is part of this local instance
     *
     * @param engineID
     * @return True if the engine is part of this local instance
     *
     * @throws IOException
     * @throws EngineNotFoundException
     */
    public boolean isLocalScanEngine(EngineID engineID) throws IOException, EngineNotFoundException;

    /**
     * @return The engine's name if found, or null
     * @throws EngineNotFoundException
     */
    public String getScanEngineName(EngineID engineID) throws EngineNotFoundException;

    /**
     * Retrieve the IScanManager for the engine whose ID is indicated
     *
     * @param engineID
     * @return The matching IScanManager or null
     * @throws IOException
     * @throws EngineNotFoundException
     */
    @Deprecated
    public IScanManager getScanManager(String engineID) throws IOException, EngineNotFoundException;

    /**
     * Retrieve the last update ID for the engine indicated by the ID
     *
     * @param engineID
     * @return the last update ID
     * @throws UpdateException
     * @throws IOException
     * @throws EngineNotFoundException
     * @throws NotAnEngineException
     */
    public long getLastUpdateID(EngineID engineID) throws UpdateException, IOException, EngineNotFoundException, NotAnEngineException;

    /**
     * Retrieve the last update date for the engine indicated by the ID
     *
     * @param engineID
     * @return the last update date
     * @throws UpdateException
     * @throws IOException
     * @throws EngineNotFoundException
     * @throws NotAnEngineException
     */
    public long getLastUpdateDate(EngineID engineID) throws UpdateException, IOException, EngineNotFoundException, NotAnEngineException;

    /**
     * Retrieve the support package for the engine indicated by the ID
     *
     * @param engineID
     * @return the support package
     * @throws IOException
     * @throws EngineNotFoundException
     * @throws NotAnEngineException
     */
    public ISupportPackage getSupport(EngineID engineID) throws IOException, EngineNotFoundException, NotAnEngineException;

    /**
     * Get the IDs of the active scans that the engine indicated by the ID is involved in.
     *
     * @param engineID
     * @return the IDs of the active scans
     */
    public Set<SiloScanID> getActiveScansForEngine(EngineID engineID);

    /**
     * Return the statistics of the specified scan for the engine indicated by the ID
     *
     * @param engineID
     * @param scanID
     * @return the scan statistics
     * @throws IOException
     * @throws EngineNotFoundException
     * @throws NotAnEngineException
     */
    public ScanStatistics getScanStatisticsForEngine(EngineID engineID, SiloScanID scanID) throws IOException, EngineNotFoundException, NotAnEngineException;

    /**
     * Ask the engine to update us about it's status.
     *
     * @param engineID
     * @return the status code
     * @throws EngineNotFoundException
     * @throws NotAnEngineException
     */
    public byte updateScanEngineStatus(EngineID engineID) throws EngineNotFoundException, NotAnEngineException;

}
