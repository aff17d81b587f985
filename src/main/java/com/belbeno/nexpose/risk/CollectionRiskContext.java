package com.belbeno.nexpose.risk;

import java.util.ArrayList;
import java.util.List;

/**
 * The assets of the asset collection (scan, site or asset group) whose risk is being calculated.
 * One context is reused: clear it before adding the assets of the next collection.
 */
public class CollectionRiskContext extends RiskContext
{
    private final List<RiskContext> m_assets = new ArrayList<>();

    /**
     * Removes every asset.
     */
    public void clear()
    {
        m_assets.clear();
    }

    /**
     * Adds an asset with its risk score.
     */
    public void addAsset(long assetID, long nodeID, float riskScore)
    {
        AssetRiskContext context = new AssetRiskContext();
        // Only the score is known at collection level; the weights stay neutral.
        context.setAsset(assetID, nodeID, riskScore, 1.0f, 1.0f);
        m_assets.add(context);
    }

    /**
     * @return the asset risk contexts of the collection's assets.
     */
    public Iterable<RiskContext> getAssets()
    {
        return m_assets;
    }
}
