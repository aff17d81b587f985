/*
 * Event describing a change to criticality tags within one silo, carrying the affected tag IDs and
 * whether risk must be recalculated. It offers no source collection, and its modified-asset and
 * collection lists are empty. It reports itself as tag-related and not static, and returns true
 * from isUpdateAllDAGs. The Delayed methods and getSourceID throw, and getCallable returns null.
 */
package com.belbeno.nexpose.tags;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.asset.AssetCollectionID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.assetgroups.services.AssetCollectionEventType;
import com.belbeno.nexpose.assetgroups.services.IAssetCollectionEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Asset collection event class for tags criticality
 */
public class CriticalityTagEvent implements IAssetCollectionEvent
{
	protected SiloID m_siloID;
	protected AssetCollectionEventType m_event;
	private Collection<TagID> m_tagIDs = new HashSet<>();
	private boolean m_forceRiskCalculations;

	public CriticalityTagEvent(SiloID siloID, AssetCollectionEventType eventType, Collection<TagID> tagIDs, boolean forceRiskCalculations)
	{
		m_siloID = siloID;
		m_event = eventType;
		// Copied into a set, so duplicate IDs collapse and later changes to the caller's
		// collection do not reach the event; a null collection throws here.
		m_tagIDs.addAll(tagIDs);
		m_forceRiskCalculations = forceRiskCalculations;
	}

	public SiloID getSiloID()
	{
		return m_siloID;
	}

	/**
	 * This event has no source collection, so asking for one throws.
	 */
	public AssetCollectionID getSourceID()
	{
		throw new UnsupportedOperationException("getSourceID operation is not supported");
	}

	/**
	 * A new empty list on each call, so callers may modify it without affecting the event.
	 */
	public Collection<AssetID> getModifiedAssetIDs()
	{
		return new ArrayList<>();
	}

	public AssetCollectionEventType getEventType()
	{
		return m_event;
	}

	public boolean isUpdateAllDAGs()
	{
		return true;
	}

	public Collection<AssetCollectionID> getCollectionIDs()
	{
		return new ArrayList<>();
	}

	@Override
	public Collection<TagID> getTagIDs()
	{
		return m_tagIDs;
	}

	public boolean isStatic()
	{
		return false;
	}

	@Override
	public boolean isForceRiskCalculations()
	{
		return m_forceRiskCalculations;
	}

	@Override
	public boolean isTagRelated()
	{
		return true;
	}

	/**
	 * No work item is attached; callers receive null.
	 */
	public Callable<Void> getCallable()
	{
		return null;
	}

	/**
	 * Delay and ordering are unsupported, so this event cannot sit in a queue that calls getDelay
	 * or compareTo.
	 */
	public long getDelay(TimeUnit unit)
	{
		throw new UnsupportedOperationException("getDelay operation is not supported");
	}

	public int compareTo(Delayed o)
	{
		throw new UnsupportedOperationException("compareTo operation is not supported");
	}
}
