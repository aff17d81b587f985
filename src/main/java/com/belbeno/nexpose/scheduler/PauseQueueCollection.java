/*
 * Keeps one blocking queue of pause payloads for each PauseKey in a concurrent map. get creates a
 * queue lazily the first time a key is asked for, and remove drops it. A single static instance is
 * shared through getInstance.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.log.LogUtils;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class PauseQueueCollection
{
	private Map<PauseKey, BlockingQueue<PauseScanPayload>> m_pauseQueues = new ConcurrentHashMap<PauseKey, BlockingQueue<PauseScanPayload>>();

	private static PauseQueueCollection ms_instance = new PauseQueueCollection();

	@Deprecated
    public static PauseQueueCollection getInstance() {
		return ms_instance;
	}

	public void remove(PauseKey pauseKey) {
        Contracts.nonNullValue(pauseKey, "PauseKey");
        LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Removing pause queue for " + pauseKey.getName() + " " + pauseKey.getGroup()));
        if (m_pauseQueues.get(pauseKey) != null) {
			// Draining the queue into a discarded list empties it, so anyone still holding this
			// queue sees no pending pauses after it is removed.
			m_pauseQueues.get(pauseKey).drainTo(new LinkedList<PauseScanPayload>());
			m_pauseQueues.remove(pauseKey);
		} else {
            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Queue has already been removed for " + pauseKey.getName() + " " + pauseKey.getGroup()));
		}
	}

	/**
	 * Counts the queues, not the payloads waiting in them.
	 */
	public int size() {
		return m_pauseQueues.size();
	}

	public BlockingQueue<PauseScanPayload> get(PauseKey jobKey) {
    	Contracts.nonNullValue(jobKey, "PauseKey");

		// Holding the lock makes the check and the create one step, so two racing callers cannot
		// each create a queue for the same key with one replacing the other.
		synchronized (this) {
			if (m_pauseQueues.get(jobKey) == null) {
				add(jobKey);
			}
		}

		return m_pauseQueues.get(jobKey);
	}

	/**
	 * Called only from get while the lock is held.
	 */
	private void add(PauseKey pauseKey) {
    	LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Adding pause queue for " + pauseKey.getName() + " " + pauseKey.getGroup()));
		m_pauseQueues.put(pauseKey, new LinkedBlockingQueue<>());
	}
}
