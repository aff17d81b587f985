package com.belbeno.nexpose.engine;

import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.util.RandomList;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The Random Round Robin strategy is a strategy for iterating over a pool of engines
 * like a round robin, with the engines held in a {@link RandomList}.
 */
public class RandomRoundRobinStrategy extends BaseStrategy {

	/*
	 * Object lock for concurrent access.
	 */
	private final Object m_collectionLock = new Object();
	/*
	 * The engines in play.
	 */
    private RandomList<IScanManager> m_scanEngines = new RandomList<IScanManager>();
	/*
	 * A set of engines that are dead.
	 */
	private final Set<IScanManager> m_deadEngines = new HashSet<IScanManager>();
	/*
	 * A count used for keeping track of the next engine to return.
	 */
	private int m_counter = 0;

	/**
	 * Counts live engines only; engines marked dead are kept separately in m_deadEngines.
	 */
	@Override
	public int getNumAvailEngines() {
		return m_scanEngines.size();
	}

	@Override
	public void addScanEngine(IScanManager scanEngine) {
		synchronized (m_collectionLock) {
				m_scanEngines.add(scanEngine);
		}
	}

	@Override
	public void clear() {
		// Leaves the dead set and the counter untouched; getNextEngine resets a counter that has
		// run past the end.
		synchronized (m_collectionLock) {
			m_scanEngines.clear();
		}
	}

	/**
	 * A read-only view rather than a copy, so it changes as engines die or revive.
	 */
	@Override
	public Set<IScanManager> getDeadEngines() {
		return Collections.unmodifiableSet(m_deadEngines);
	}

	@Override
	public IScanManager getNextEngine() {
		synchronized (m_collectionLock) {
			if (m_scanEngines.isEmpty()) {
				throw new IllegalStateException("There are no engines to return within the strategy.");
			}

			int numEngines = m_scanEngines.size();

			// The list can shrink through removals or deaths, leaving the counter past the end.
			// For example, with a counter of 4 and 3 engines, it restarts at 0.
			if (m_counter >= m_scanEngines.size()) {
				m_counter = 0;
			}

			// With 3 engines and a counter of 2, this returns index 2 and the counter wraps to 0.
			IScanManager rval = m_scanEngines.get(m_counter);

			// We're done so increment the counter to be reused.
			m_counter = (m_counter + 1) % numEngines;

			return rval;
		}
	}

	@Override
	public Set<IScanManager> getScanEngines() {
		// A copy, so later changes to the pool do not affect it; duplicate entries collapse into
		// one.
		return new HashSet<IScanManager>(m_scanEngines);
	}

	@Override
	public void receiveDeadEngine(IScanManager scanEngine) {
		synchronized (m_collectionLock) {
			// Only a live engine can be marked dead; unknown engines are ignored.
			if (m_scanEngines.remove(scanEngine)) {
				m_deadEngines.add(scanEngine);
			}
		}
	}

	@Override
	public void receiveRevivedEngine(IScanManager scanEngine) {
		synchronized (m_collectionLock) {
			// Only engines previously marked dead are returned to the live list.
			if (m_deadEngines.remove(scanEngine)) {
				m_scanEngines.add(scanEngine);
			}
		}
	}

	@Override
	public void removeScanEngine(IScanManager scanEngine) {
		synchronized (m_collectionLock) {
			// The engine leaves both the live list and the dead set.
			m_scanEngines.remove(scanEngine);
			m_deadEngines.remove(scanEngine);
		}
	}

	@Override
	public void setScanEngines(Collection<IScanManager> engineList) {
		synchronized (m_collectionLock) {
			// Replaces the live list and leaves the dead set as it was.
			m_scanEngines = new RandomList<IScanManager>(engineList.size());

			for (IScanManager engine : engineList) {
                m_scanEngines.add(engine);
			}

			// We've made a new list so reset the counter.
			m_counter = 0;
		}
	}
}
