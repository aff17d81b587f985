package com.belbeno.nexpose.events;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.IdentifiableAsset;
import com.belbeno.nexpose.events.domain.AssetEvent;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;

/**
 * Raised when the risk score of an asset changes. It is an update event of the asset, and carries
 * the asset with its old and new risk score.
 */
public class AssetRiskScoreModifiedEvent extends AssetEvent
{
    private final IdentifiableAsset m_asset;
    private final double m_oldRiskScore;
    private final double m_newRiskScore;

    public AssetRiskScoreModifiedEvent(SiloID siloID, AssetID assetID, IdentifiableAsset asset, double oldRiskScore,
            double newRiskScore)
    {
        super(siloID, null, assetID, NexposeDomainSiloEventAction.UPDATED);
        m_asset = asset;
        m_oldRiskScore = oldRiskScore;
        m_newRiskScore = newRiskScore;
    }

    public AssetID getAssetID()
    {
        return getUniqueID();
    }

    public IdentifiableAsset getAsset()
    {
        return m_asset;
    }

    public double getOldRiskScore()
    {
        return m_oldRiskScore;
    }

    public double getNewRiskScore()
    {
        return m_newRiskScore;
    }
}
