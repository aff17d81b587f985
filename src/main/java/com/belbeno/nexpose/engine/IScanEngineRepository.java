package com.belbeno.nexpose.engine;

import com.belbeno.nex.nsc.engine.EngineHistoryID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.engine.repo.ScanEngineRepositoryException;

/**
 * A repository for storing {@link ScanEngine ScanEngines} for later retrieval.
 */
public interface IScanEngineRepository {

    /**
     * Retrieve a {@link ScanEngine} from this Repository
     *
     * @param engineID The ID of the ScanEngine to retrieve
     * @return The ScanEngine with this ScanEngine's ID retrieved from this
     * Repository.
     */
    public ScanEngine getScanEngine(int engineID);

    /**
     * Update an existing {@link ScanEngine} in this Repository
     *
     * @param scanEngine    the ScanEngine to update
     * @param updateDetails whether to update the engine details (engine type,
     *                      engine versions, etc.) or only its refresh time
     * @return The ID of the updated ScanEngine
     */
    public int updateScanEngine(ScanEngine scanEngine, boolean updateDetails);

    /**
     * Create a new ScanEngine in this Respository
     *
     * @param scanEngine the new ScanEngine to save to this Repository
     * @return The ID of the created ScanEngine
     */
    public EngineID createScanEngine(ScanEngine scanEngine) throws ScanEngineRepositoryException;

    /**
     * Insert a historical scan engine record
     *
     * @param engineID The ID of the ScanEngine that was deleted
     * @return The ID of the created ScanEngineHistory record
     */
    public EngineHistoryID insertHistoricalScanEngine(EngineID engineID);

    /**
     * Remove a {@link ScanEngine} from this Repository
     *
     * @param engineID The ID of the ScanEngine to remove
     */
    public void removeScanEngine(int engineID);

    /**
     * Returns whether a {@link ScanEngine} with this name exists in this
     * Repository
     *
     * @param name The name of the ScanEngine for which to check
     * @return Whether this ScanEngine exists in this Repository
     */
    public boolean scanEngineExists(String name);

    /**
     * Returns whether a {@link ScanEngine} with this address/port combination
     * exists in this Repository
     *
     * @param address the address of the ScanEngine for which to check
     * @param port    the port of the ScanEngine for which to check
     * @return Whether this ScanEngine exists in this Repository
     */
    public boolean scanEngineExists(String address, int port);

}
