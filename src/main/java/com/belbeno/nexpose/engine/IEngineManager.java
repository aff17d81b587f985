package com.belbeno.nexpose.engine;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.updater.UpdateException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * Handles the lifecycle of engines and pools: creating, validating, updating, refreshing and
 * removing them, and mapping engine IDs to scan managers. Of the two refreshScanEngine overloads,
 * the one taking a ScanEngine declares IOException and ScanEngineServiceException, while the int
 * overload declares no checked exceptions.
 */
public interface IEngineManager {

    /**
     * Get the engine information based upon it's identifier
     *
     * @param engineID unique identifier
     * @return the scan manager for the engine
     */
    IScanManager getScanManager(EngineID engineID);

    /**
     * Remove/delete the {@link ScanEnginePool} from persistence
     *
     * @param id
     */

    void removeScanEnginePool(EngineID id);

    /**
     * Create a new {@link ScanEnginePool} for use with scanning
     *
     * @param pool
     * @throws IOException
     */
    void createScanEnginePool(ScanEnginePool pool) throws IOException;

    /**
     * Update an existing {@link ScanEnginePool} for use with scanning
     *
     * @param pool
     * @throws IOException
     */
    void updateScanEnginePool(ScanEnginePool pool) throws IOException;

    /**
     * Remove a {@link ScanEngine} and all references to it
     *
     * @param id
     * @throws IOException
     */
    void removeScanEngine(EngineID id) throws IOException;

    /**
     * Create a new {@link ScanEngine} and register it so that it will remain
     * online
     *
     * @param scanEngine
     * @param id
     */
    void createScanEngine(ScanEngine scanEngine, SiloID id);

    /**
     * Update the status for the specified engine
     * @param scanEngine
     */
    void updateScanEngineStatus(ScanEngine scanEngine);

    /**
     * Validate the engine
     *
     * @param engine
     * @throws IOException
     * @throws GeneralSecurityException
     */
    void validateScanEngine(ScanEngine engine) throws IOException, GeneralSecurityException;

    /**
     * Scan managers keyed by engine ID.
     */
    Map<EngineID, IScanManager> getScanManagers();

    /**
     * Remotely update the specified engine
     *
     * @param scanEngine the engine to be updated
     * @throws IOException if there is a problem communicating with the engine
     * @throws UpdateException if there is a problem updating the engine
     */
    void updateScanEngine(ScanEngine scanEngine) throws IOException, UpdateException;

    /**
     * Broadcasts a message to engines to refresh their updates
     *
     * @param engine the engine to update
     * @param forceBroadcast sends the update fullUpdate packet irrespective of determining whether an
     *                       update is currently available
     * @param siloID the identifier of the silo that requested this action
     * @throws ScanEngineServiceException
     */
    void refreshScanEngine(ScanEngine engine, boolean forceBroadcast, SiloID siloID) throws IOException,
            ScanEngineServiceException;


    /**
     * Broadcasts a message to engines to refresh their updates
     *
     * @param engineId - the identifier of the engine being tasked with the refresh actions
     * @param forceBroadcast - sends the update fullUpdate packet irrespective of determining whether an
     *                       update is currently available
     * @param siloID the identifier of the silo that requested this action
     */
    void refreshScanEngine(int engineId, boolean forceBroadcast, SiloID siloID);

    /**
     * Reverses connection to scan engine and
     * 1. Adversely updates topology of the engine from a non-reachable topology to a reachable topology
     * by pushing ScanEngine to ScanEnginePool
     * 2. Registers scan engine so it can be used
     *
     * @param engine - scan engine to have it's connection reversed
     * @param engineId - the new id of the scan engine
     * @throws IOException
     */
    boolean reverseConnection(ScanEngine engine, int engineId) throws IllegalArgumentException, IOException;


    /**
     * Returns the statistics held for the engine.
     */
    EngineStatistics getScanEngineStatistics(EngineID engineID);

    /**
     * Refreshes the stored statistics for the engine and reports the outcome as a boolean.
     */
    boolean updateEngineStatistics(final EngineID engineID);

}
