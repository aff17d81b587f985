package com.belbeno.nexpose.export.eventhandlers;

import com.google.common.eventbus.Subscribe;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.events.AssetRiskScoreModifiedEvent;
import com.belbeno.nexpose.events.EventHandler;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the latest risk score change of each asset, so that a risk score listener that registers
 * later can be told of the changes it missed.
 */
public class MissedAssetRiskScoreChangeEventHandler extends EventHandler
{
    private final Map<AssetID, AssetRiskScoreModifiedEvent> m_events = new LinkedHashMap<>();

    @Subscribe
    public void onAssetRiskModified(final AssetRiskScoreModifiedEvent event)
    {
        synchronized (m_events)
        {
            m_events.put(event.getAssetID(), event);
        }
    }

    /**
     * @return the latest risk score change of each asset seen so far.
     */
    public Set<AssetRiskScoreModifiedEvent> getModifiedRiskScoreEvents()
    {
        synchronized (m_events)
        {
            return new HashSet<>(m_events.values());
        }
    }
}
