package com.belbeno.nexpose.assetgroups.services;

import com.belbeno.multitenant.silo.SiloID;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;

public abstract class BaseAssetGroupUpdater implements IAssetGroupUpdater {

	protected BlockingQueue<IAssetCollectionEvent> m_queue;
	protected SiloID m_siloID;
	
	
	public BaseAssetGroupUpdater(SiloID siloID)
	{
	    // DelayQueue only hands out events whose getDelay has reached zero, so every event must be
	    // Delayed; the queue is unbounded, so offer always accepts.
	    m_queue = new DelayQueue<>();
		m_siloID = Objects.requireNonNull(siloID, "The siloID parameter cannot be null");
	}
	
	/**
	 * Adds an event to the queue
	 */
	@Override
	public void addEvent(IAssetCollectionEvent collectionEvent) {
		// Events from another silo are rejected; an event whose silo ID is null throws
		// NullPointerException here.
		if(collectionEvent.getSiloID().equals(m_siloID)) {
			m_queue.offer(collectionEvent);
		} else {
			throw new IllegalArgumentException("Cannot add event to the updater for silo "+collectionEvent.getSiloID()+". The event must be in silo "+m_siloID);
		}
	}
	
	/**
	 * Adds an event to the queue with a given delay
	 * 
	 * @param collectionEvent Instance of {@link IAssetCollectionEvent}
	 * @param delay The delay in seconds
	 */
	public void addEvent(IAssetCollectionEvent collectionEvent, int delay) {
		if(collectionEvent.getSiloID().equals(m_siloID)) {
			// The wrapper gives the event its delay so the DelayQueue holds it back.
			m_queue.offer(new DelayAssetGroupEvent(collectionEvent, delay));
		} else {
			throw new IllegalArgumentException("Cannot add event to the updater for silo "+collectionEvent.getSiloID()+". The event must be in silo "+m_siloID);
		}
	}

}
