/*
 * Wraps another asset collection event so it can sit in a DelayQueue. It records when it was built
 * and how long to hold off, reports the time remaining, and orders itself by that time. Every
 * event query is passed through to the wrapped event.
 */
package com.belbeno.nexpose.assetgroups.services;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.asset.AssetCollectionID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.tag.TagID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DelayAssetGroupEvent implements IAssetCollectionEvent {

	private long m_enqueueTime;
	private long m_delay;
	
	private IAssetCollectionEvent m_agEvent;
	
	DelayAssetGroupEvent() { }
	
	/**
	 * The delay is given in seconds and stored in milliseconds, and the countdown starts at
	 * construction. For example, a delay of 10 at time T makes the event due at T+10000.
	 */
	public DelayAssetGroupEvent(IAssetCollectionEvent agEvent, int delay) {
		m_agEvent = agEvent;
		m_delay = delay * 1000;
		m_enqueueTime = System.currentTimeMillis();
	}
	
	@Override
	public long getDelay(TimeUnit timeunit) {
		// An overdue event reports 0 instead of a negative value. For example, enqueue 1000, delay
		// 10000 and now 12000 give -1000, so 0 is returned.
		long convert = (m_enqueueTime + m_delay) - System.currentTimeMillis();
		if (convert < 0)
		{
			return 0;
		}
		else
		{
			return timeunit.convert(convert, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public int compareTo(Delayed delayed) {
		if(delayed==null){
			return -1;
		}
		return new Long(getDelay(TimeUnit.MILLISECONDS)).compareTo(
				Long.valueOf(delayed.getDelay(TimeUnit.MILLISECONDS)));
	}

	@Override
	public Collection<AssetCollectionID> getCollectionIDs() {
		// The instanceof test is false only when no event is wrapped, as after the no-argument
		// constructor. That case yields an empty list.
		return m_agEvent instanceof IAssetCollectionEvent ? m_agEvent.getCollectionIDs() : new ArrayList<AssetCollectionID>();
	}

	@Override
	public boolean isStatic() {
		return m_agEvent.isStatic();
	}
	
    @Override
    public boolean isTagRelated() {
        return m_agEvent.isTagRelated();
    }

	@Override
	public Collection<AssetID> getModifiedAssetIDs() {
		return m_agEvent.getModifiedAssetIDs();
	}

	@Override
	public AssetCollectionEventType getEventType() {
		return m_agEvent.getEventType();
	}

	@Override
	public boolean isUpdateAllDAGs() {
		return m_agEvent.isUpdateAllDAGs();
	}

	@Override
	public SiloID getSiloID() {
		return m_agEvent.getSiloID();
	}

	@Override
	public AssetCollectionID getSourceID() {
		return m_agEvent.getSourceID();
	}

	@Override
	public boolean isForceRiskCalculations() {
		return m_agEvent.isForceRiskCalculations();
	}

	@Override
	public Collection<TagID> getTagIDs() {
		return m_agEvent.getTagIDs();
	}

	@Override
	public Callable<Void> getCallable() {
		return m_agEvent.getCallable();
	}
}
