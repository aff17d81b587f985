package com.belbeno.nexpose.engine;

import com.belbeno.nexpose.scan.IScanManager;

import java.util.Collection;
import java.util.Set;

/**
 * Chooses which engine in a pool receives scan work. Engines move between the live set and the
 * dead set through receiveDeadEngine and receiveRevivedEngine. Successive getNextEngine calls may
 * return different engines.
 */
public interface IScanEnginePoolStrategy {

	/**
	 * Set the collection of scan engines to use for this strategy.
	 *
	 * @param scanEngines
	 *            The collection of scan engines to use for this strategy.
	 */
	public void setScanEngines(Collection<IScanManager> scanEngines);

	/**
	 * Add a scan engine to the pool strategy
	 *
	 * @param scanEngine
	 *            The scan engine to add.
	 */
	public void addScanEngine(IScanManager scanEngine);

	/**
	 * Remove a scan engine from the pool strategy
	 *
	 * @param scanEngine
	 *            The scan engine to remove.
	 */
	public void removeScanEngine(IScanManager scanEngine);

	/**
	 * Get the collection of scan engines used for this strategy.
	 *
	 * @return The collection of scan engines used for this strategy.
	 */
	public Set<IScanManager> getScanEngines();

	/**
	 * Get the next engine available for sending scan events to at anytime this method is called, the
	 * engine returned could be a different engine.
	 *
	 * @return The next engine available for sending scan events to.
	 */
	public IScanManager getNextEngine();

	/**
	 * There could be engines that are down, and that are probably here to stay.
	 *
	 * @return The engine that are dead.
	 */
	public Set<IScanManager> getDeadEngines();

	/**
	 * Clear the engine list
	 */
	public void clear();

	/**
	 * Receive notice that a particular engine is dead.
	 *
	 * @param scanEngine
	 *            The engine that is now dead.
	 */
	public void receiveDeadEngine(IScanManager scanEngine);

	/**
	 * Receive notice that a particular engine has revived.
	 *
	 * @param scanEngine
	 *            The engine that has revived.
	 */
	public void receiveRevivedEngine(IScanManager scanEngine);

	/**
	 * Return the number of engines available in the pool.
	 *
	 * @return The number of engines available in the pool.
	 */
	public int getNumAvailEngines();
}
